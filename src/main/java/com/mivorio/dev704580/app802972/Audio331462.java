/*
 * Binds one track list to AudioListActivity. The factory methods supply the helpers the base class
 * runs when dialog 3 starts a lookup, and those helpers fill the fields below, call
 * updateTrackInfo and show dialog 2. The list is read from and handed to
 * Audio331462_PlaylistManager's static accessors.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331462: lists its tracks through Audio331462_PlaylistManager; a track's info is looked up
 * and shown through its helpers StreamInfoCallback, Audio331462TrackInfoCallback,
 * ShowTrackDialogRunnable and TrackInfoErrorRunnable.
 */
public class Audio331462 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String trackInfoItemTitle, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
			trackInfoComment, trackInfoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean trackInfoLoaded;

	public Audio331462() {
		super(R.string.Audio331462_activity_title, R.array.Audio331462_track_files,
				R.array.Audio331462_track_titles, R.array.Audio331462_track_descriptions, R.array.Audio331462_track_types,
				R.layout.audio_list_row_audio331462, Audio331462_PlaylistManager.class,
				Audio331462_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio331462_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331462_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		return new StreamInfoCallback(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331462TrackInfoCallback(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new ShowTrackDialogRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// The item title heads the dialog with the tag title under it. An item "Intro" with tag
		// title "Overture" shows "Intro", a blank line, then "Overture"; a blank tag shows only
		// "Intro". Year and genre are null, so they are hidden.
		setTrackInfo(withSubtitle(trackInfoItemTitle, trackInfoTitle),
				trackInfoArtist, trackInfoAlbum, null, null, trackInfoComment,
				trackInfoDescription, null);
	}
}
