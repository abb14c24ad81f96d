/*
 * Configures a track list screen backed by Audio331247_PlaylistManager and creates per-request
 * helpers under other names: TrackInfoDownloadListener, Audio331247TrackInfoCallback,
 * TrackInfoFallback and ToastRunnable. The static methods let those helpers reach inherited
 * operations on a given screen: stop the lookup, push the fields to the views and reset the
 * dialog. Unlike Audio329001, there is no static stream-info forwarder here.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331247: lists its tracks through Audio331247_PlaylistManager; a track's info is looked up
 * and shown through its helpers TrackInfoDownloadListener, Audio331247TrackInfoCallback,
 * TrackInfoFallback and ToastRunnable.
 */
public class Audio331247 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean showingTrackInfo;

	public Audio331247() {
		super(R.string.Audio331247_activity_title, R.array.Audio331247_track_files,
				R.array.Audio331247_track_titles, R.array.Audio331247_track_descriptions, R.array.Audio331247_track_types,
				R.layout.audio_list_row_audio331247, Audio331247_PlaylistManager.class,
				Audio331247_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is held here; reads and writes go to the manager class.
		return Audio331247_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331247_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// Each request gets its own listener bound to its item.
		return new TrackInfoDownloadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331247TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new ToastRunnable(this);
	}

	static void clearTrackInfo(Audio331247 screen) {
		// Stops the lookup in progress and leaves the track fields as they are.
		screen.stopTrackInfoLookup();
	}

	static void updateTrackInfoViews(Audio331247 screen) {
		// Slots in order: title, artist, album, year, null genre, shoutcast in the comment slot,
		// description, null url.
		screen.setTrackInfo(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
				screen.trackInfoYear, null, screen.trackInfoShoutcast, screen.trackInfoDescription, null);
	}

	static void refreshTrackInfoLayout(Audio331247 screen) {
		// Forwards to resetTrackInfoDialog; the helper decides whether this runs before or after
		// the fields are set.
		screen.resetTrackInfoDialog();
	}
}
