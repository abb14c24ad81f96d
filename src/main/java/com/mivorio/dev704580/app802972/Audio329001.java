/*
 * Configures a track list screen backed by Audio329001_PlaylistManager and creates per-request
 * helpers under other names: TrackDownloadListener, TrackInfoCallback, ShowTrackInfoTask and
 * ShowTrackInfoErrorTask. Instead of instance methods, the static methods let those helpers reach
 * the inherited operations on a given screen: show stream info, stop the lookup, push the fields
 * to the views and reset the dialog. The helpers write the track fields and then call
 * updateTrackInfoViews.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 329001: lists its tracks through Audio329001_PlaylistManager; a track's info is looked up
 * and shown through its helpers TrackDownloadListener, TrackInfoCallback, ShowTrackInfoTask and
 * ShowTrackInfoErrorTask.
 */
public class Audio329001 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
	/** Set by the helpers once the fields are filled. */
	boolean showingTrackInfo;

	public Audio329001() {
		super(R.string.Audio329001_activity_title, R.array.Audio329001_track_files,
				R.array.Audio329001_track_titles, R.array.Audio329001_track_descriptions, R.array.Audio329001_track_types,
				R.layout.audio_list_row_audio329001, Audio329001_PlaylistManager.class,
				Audio329001_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is held here; the manager class is asked each time.
		return Audio329001_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio329001_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// Each request gets its own listener bound to its item.
		return new TrackDownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new ShowTrackInfoErrorTask(this);
	}

	static void onStreamInfoLoaded(Audio329001 screen, AudioItem item, StreamInfo info) {
		// Static, so a helper with only a screen reference can call it; it delegates to the
		// inherited showTrackInfo.
		screen.showTrackInfo(item, info);
	}

	static void clearTrackInfo(Audio329001 screen) {
		// Stops the lookup in progress through the inherited stopTrackInfoLookup; it does not
		// touch the track fields.
		screen.stopTrackInfoLookup();
	}

	static void updateTrackInfoViews(Audio329001 screen) {
		// Slots in order: title, artist, album, year, null for genre, then the shoutcast field in
		// the comment slot, description, and null url.
		screen.setTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackYear, null,
				screen.trackShoutcast, screen.trackDescription, null);
	}

	static void refreshTrackInfoDialog(Audio329001 screen) {
		// Forwards to resetTrackInfoDialog; the helpers decide whether it runs before or after the
		// fields are set.
		screen.resetTrackInfoDialog();
	}
}
