/*
 * Configures a track list screen backed by Audio331181_PlaylistManager and wires its four helpers
 * through the factory overrides. The helpers fill the info fields, call updateTrackInfo and set
 * hasTrackInfo. Like Audio330647, it shows a url from the item and no description.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 331181: lists its tracks through Audio331181_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio331181StreamListener, Audio331181TrackInfoListener,
 * Audio331181LoadRunnable and Audio331181ErrorRunnable.
 */
public class Audio331181 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl;
	/** Set by the helpers once the fields are filled. */
	boolean hasTrackInfo;

	public Audio331181() {
		super(R.string.Audio331181_activity_title, R.array.Audio331181_track_files,
				R.array.Audio331181_track_titles, R.array.Audio331181_track_descriptions, R.array.Audio331181_track_types,
				R.layout.audio_list_row_audio331181, Audio331181_PlaylistManager.class,
				Audio331181_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is held here; reads and writes go to the manager class.
		return Audio331181_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio331181_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// A new listener for each request, bound to the requested item.
		return new Audio331181StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio331181TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio331181LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio331181ErrorRunnable(this);
	}

	/** Shows the fields the helpers filled. */
	void updateTrackInfo() {
		// Example: a null tag result gives setTrackInfo(title, "", "", "", null, "", null, uri).
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, null,
				infoComment, null, infoUrl);
	}
}
