package com.mivorio.dev704580.app802972;

/**
 * Screen 331241: lists its tracks through Audio331241_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331241$16, Audio331241$17, Audio331241$18 and Audio331241$19.
 */
public class Audio331241 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean trackInfoLoaded;

	public Audio331241() {
		super(R.string.Audio331241_activity_title, R.array.Audio331241_track_files,
				R.array.Audio331241_track_titles, R.array.Audio331241_track_descriptions, R.array.Audio331241_track_types,
				R.layout.audio_list_row_audio331241, Audio331241_PlaylistManager.class,
				Audio331241_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio331241_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331241_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio331241$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331241$17(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331241$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331241$19(this);
	}

	// The helpers call these under their compiled names.

	/** Shows the stream's status. */
	static void access$2900(Audio331241 screen, AudioItem item, StreamInfo info) {
		screen.showTrackInfo(item, info);
	}

	/** Shows the fields the helpers filled. */
	static void access$4300(Audio331241 screen) {
		screen.setTrackInfo(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
				screen.trackInfoYear, null, screen.trackInfoComment, screen.trackInfoDescription, null);
	}

	static void access$4500(Audio331241 screen) {
		screen.stopTrackInfoLookup();
	}

	static void access$4700(Audio331241 screen) {
		screen.resetTrackInfoDialog();
	}
}
