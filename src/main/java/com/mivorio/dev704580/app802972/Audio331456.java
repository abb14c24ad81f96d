package com.mivorio.dev704580.app802972;

/**
 * Screen 331456: lists its tracks through Audio331456_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331456$16, Audio331456$17, Audio331456$18 and Audio331456$19.
 */
public class Audio331456 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean showingTrackInfo;

	public Audio331456() {
		super(R.string.Audio331456_activity_title, R.array.Audio331456_track_files,
				R.array.Audio331456_track_titles, R.array.Audio331456_track_descriptions, R.array.Audio331456_track_types,
				R.layout.audio_list_row_audio331456, Audio331456_PlaylistManager.class,
				Audio331456_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio331456_PlaylistManager.getCachedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331456_PlaylistManager.cacheCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio331456$16(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331456$17(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331456$18(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331456$19(this);
	}

	// The helpers call these under their compiled names.

	/** Shows the stream's status. */
	static void access$2900(Audio331456 screen, AudioItem item, StreamInfo info) {
		screen.showTrackInfo(item, info);
	}

	/** Shows the fields the helpers filled. */
	static void access$4300(Audio331456 screen) {
		screen.setTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, null, screen.infoGenre,
				screen.infoComment, screen.infoDescription, null);
	}

	static void access$4500(Audio331456 screen) {
		screen.stopTrackInfoLookup();
	}

	static void access$4700(Audio331456 screen) {
		screen.resetTrackInfoDialog();
	}
}
