package com.mivorio.dev704580.app802972;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/** Plays the screens' playlists. */
public class AudioService extends Service {
	/**
	 * The newest copy of each playlist that a manager loaded, by id: a play request names its
	 * playlist by id and is played from here once its manager has loaded it.
	 */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/** A manager loaded this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		synchronized (loadedPlaylists) {
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/** A manager expanded this playlist into a new one, so this copy is out of date. */
	static void onPlaylistExpanded(Playlist playlist) {
		synchronized (loadedPlaylists) {
			if (loadedPlaylists.get(playlist.id) == playlist) {
				loadedPlaylists.remove(playlist.id);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
