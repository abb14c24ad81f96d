/*
 * Configures a track list screen by passing its title, its track file, title, description and type
 * arrays, a row layout and its playlist manager to AudioListActivity. The playlist overrides route
 * to Audio328998_PlaylistManager, and the factory methods create one helper per request for stream
 * info, track tags, the fallback and errors. The helpers fill the info fields and then call
 * updateTrackInfo.
 */
package com.mivorio.dev704580.app802972;

/**
 * Screen 328998: lists its tracks through Audio328998_PlaylistManager; a track's info is looked up
 * and shown through its helpers Audio328998StreamListener, Audio328998TrackInfoListener,
 * Audio328998LoadRunnable and Audio328998ErrorRunnable.
 */
public class Audio328998 extends AudioListActivity {
	/** The track-info fields its helpers fill. */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/** Set by the helpers once the fields are filled. */
	boolean infoAvailable;

	public Audio328998() {
		super(R.string.Audio328998_activity_title, R.array.Audio328998_track_files,
				R.array.Audio328998_track_titles, R.array.Audio328998_track_descriptions, R.array.Audio328998_track_types,
				R.layout.audio_list_row_audio328998, Audio328998_PlaylistManager.class,
				Audio328998_PlaylistManager.getActionPrefix());
	}

	@Override
	Playlist getManagerPlaylist() {
		// No playlist is kept in a field here; reads and writes go to the manager class.
		return Audio328998_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio328998_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	StreamInfoTask.DownloadListener createStreamInfoListener(AudioItem item) {
		// Each call makes a new listener bound to this item, so results from different requests do
		// not mix.
		return new Audio328998StreamListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audio328998TrackInfoListener(this, item);
	}

	@Override
	Runnable createFallbackRunnable(AudioItem item) {
		return new Audio328998LoadRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio328998ErrorRunnable(this);
	}

	void handleStreamInfo(AudioItem item, StreamInfo info) {
		showTrackInfo(item, info);
	}

	void updateTrackInfo() {
		// In order: title, artist, album, null where a year would go, genre, comment, description,
		// and null for the last slot.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, null, infoGenre, infoComment, infoDescription, null);
	}
}
