package com.mivorio.dev704580.app802972;

/**
 * Screen 330647: lists its tracks through Audio330647_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio330647$16, Audio330647$17, Audio330647$18 and Audio330647$19.
 */
public class Audio330647 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackUrl;
	/** Set by the helpers once the fields are filled. */
	boolean trackInfoLoaded;

	public Audio330647() {
		super(R.string.Audio330647_activity_title, R.array.Audio330647_track_files,
				R.array.Audio330647_track_titles, R.array.Audio330647_track_descriptions, R.array.Audio330647_track_types,
				R.layout.audio_list_row_audio330647, Audio330647_PlaylistManager.class,
				Audio330647_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio330647_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio330647_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio330647$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio330647$17(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio330647$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio330647$19(this);
	}

	// The helpers call these under their compiled names.

	/** Shows the stream's status. */
	static void access$2900(Audio330647 screen, AudioItem item, StreamInfo info) {
		screen.showTrackInfo(item, info);
	}

	/** Shows the fields the helpers filled. */
	static void access$4300(Audio330647 screen) {
		screen.setTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackYear, null,
				screen.trackComment, null, screen.trackUrl);
	}

	static void access$4500(Audio330647 screen) {
		screen.stopTrackInfoLookup();
	}

	static void access$4700(Audio330647 screen) {
		screen.resetTrackInfoDialog();
	}
}
