/*
 * Binds one track list to AudioListActivity. The factory methods give the base class the helpers
 * it runs when dialog 3 starts a lookup, and those helpers write the fields below, call
 * updateTrackInfo and show dialog 2. The list is read from and handed to
 * Audio331456_PlaylistManager's static cache accessors.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331456: lists its tracks through Audio331456_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331456StreamListener, Audio331456TrackInfoListener,
 * Audio331456LoadRunnable and Audio331456ErrorRunnable.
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
		return new Audio331456StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331456TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331456LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331456ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// The comment fills the status section and the item description fills the description
		// section; year and location go in as null, so those sections are hidden.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, null, infoGenre,
				infoComment, infoDescription, null);
	}
}
