/*
 * Binds one track list to AudioListActivity. The base class asks the factory methods here for
 * helpers when dialog 3 starts a lookup, and those helpers write the info fields below, call
 * updateTrackInfo to copy them into dialog 2 and show it. The list itself is read from and handed
 * to the static accessors of Audio331444_PlaylistManager.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331444: lists its tracks through Audio331444_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331444StreamListener, Audio331444TrackInfoListener,
 * Audio331444LoadRunnable and Audio331444ErrorRunnable.
 */
public class Audio331444 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
	/** Set by the helpers once the fields are filled. */
	boolean infoAvailable;

	public Audio331444() {
		super(R.string.Audio331444_activity_title, R.array.Audio331444_track_files,
				R.array.Audio331444_track_titles, R.array.Audio331444_track_descriptions, R.array.Audio331444_track_types,
				R.layout.audio_list_row_audio331444, Audio331444_PlaylistManager.class,
				Audio331444_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio331444_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331444_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new Audio331444StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331444TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331444LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331444ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// The comment fills the status section and the URL fills the location section; year and
		// description go in as null, so those sections stay hidden.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, null, infoGenre,
				infoComment, null, infoUrl);
	}
}
