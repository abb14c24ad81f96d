/*
 * Configures a track list screen backed by Audio330647_PlaylistManager and wires its four helpers
 * through the factory overrides. The helpers fill trackTitle through trackUrl, call
 * updateTrackInfo and set trackInfoLoaded. Unlike the sibling screens, this one fills the last
 * slot with a url taken from the item and leaves description empty.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 330647: lists its tracks through Audio330647_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio330647StreamListener, Audio330647TrackInfoListener,
 * Audio330647LoadRunnable and Audio330647ErrorRunnable.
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
		// No playlist is held here; reads and writes go to the manager class.
		return Audio330647_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio330647_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// A new listener for each request, bound to the item that was asked for.
		return new Audio330647StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio330647TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio330647LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio330647ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// Example: an item with no tags gives setTrackInfo(title, "", "", "", null, "", null,
		// uri), with the url in the last slot.
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, null,
				trackComment, null, trackUrl);
	}
}
