/*
 * Fetches a live stream's status page off the main thread and reports the outcome through its
 * DownloadListener. doInBackground derives the page address from the stream URI, downloads and
 * parses the body, and keeps the URI and any error code in fields that onPostExecute reads on the
 * main thread. Every path returns a StreamInfo, never null.
 */
package com.mivorio.dev704580.app802972;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page ("/7.html") of the stream's server. Executed
 * with the stream's URI.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	/** Callback of the task, called on the main thread. */
	public interface DownloadListener {
		/** The stream's status; {@link StreamInfo#empty()} when there is none, after an error. */
		void onStreamInfo(StreamInfo info);

		/**
		 * The status page could not be had for the stream at uri: code -1 when the page is not a
		 * status page, -3 when the server answered with an error, -2 when it could not be reached.
		 * -1 and -3 will not change on a retry; -2 may.
		 */
		void onError(String uri, int code);
	}

	private static final int ERROR_NOT_STATUS_PAGE = -1;
	private static final int ERROR_NO_CONNECTION = -2;
	private static final int ERROR_SERVER = -3;

	private final DownloadListener listener;
	private String uri;
	/**
	 * 0 means success, and each failure stores one negative code; the task runs once, so the code
	 * is never reset.
	 */
	private int error;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		uri = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// The server sends its status page, not the stream, to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Only 200 is accepted; any other status, including the other 2xx codes, counts as
				// a server error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_SERVER;
					return StreamInfo.empty();
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				in.close();
				StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
				if (info == null) {
					error = ERROR_NOT_STATUS_PAGE;
					return StreamInfo.empty();
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_NO_CONNECTION;
			return StreamInfo.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// onError comes first, and onStreamInfo is called in every case.
		if (error != 0) {
			listener.onError(uri, error);
		}
		listener.onStreamInfo(info);
	}
}
