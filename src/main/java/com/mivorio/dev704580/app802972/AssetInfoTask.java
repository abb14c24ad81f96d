/*
 * Reads tags from a bundled track in the background and passes the resulting TrackInfo, or null
 * when the file cannot be read, to the listener once the task finishes. Only the first descriptor
 * passed in is used.
 */
package com.mivorio.dev704580.app802972;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's tags from its AssetFileDescriptor, which it closes when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's bytes, because an asset
			// descriptor can point into a larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read the file.
			e.printStackTrace();
			// A null result reaches onPostExecute, and the listeners then fill empty fields
			// instead.
			return null;
		} finally {
			try {
				// The return value is already built before this runs, so the TrackInfo constructor
				// reads the retriever while it is still open.
				retriever.release();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// The result is passed on unchanged, including null.
		listener.onTrackInfo(trackInfo);
	}
}
