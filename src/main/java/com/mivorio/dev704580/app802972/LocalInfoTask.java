/*
 * Reads a track's metadata on a background thread and hands the resulting TrackInfo, or null, to
 * the listener on the main thread.
 */
package com.mivorio.dev704580.app802972;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at an address (a web address or a file path). */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public LocalInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first address is read; the empty header map is passed along with it.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot reach or read the track.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The return value is built before finally runs, so the retriever is released
				// after success and failure alike.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
