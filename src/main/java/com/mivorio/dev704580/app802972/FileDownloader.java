/*
 * Runs download requests one after another on its worker thread, streaming each response into a
 * side file that replaces the target only once the body is complete. Cancels are recorded in
 * cancelTimes on the main thread as soon as they arrive, and the worker checks that map before
 * connecting and before writing each chunk.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports it by broadcasts that carry the
 * request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). A CANCEL stops the downloads of its address asked for before
 * it. The file is written beside its path and moved there only when complete.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev704580.app802972.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev704580.app802972.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivorio.dev704580.app802972.extra.";

	/** The TIMESTAMP of the latest CANCEL of each address. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once, not after the downloads queued before it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread and onHandleIntent on the worker, hence the
			// concurrent map; a later CANCEL for the address replaces the earlier time, and a
			// missing TIMESTAMP counts as 0.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents still reach the queue through super.onStartCommand; being recorded
		// already, they end here.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File part = new File(target.getPath() + ".part");
		Intent reply;

		try {
			reply = new Intent(BROADCAST + (download(intent, target, part) ? "DOWNLOADED" : "CANCELLED"));
		} catch (IOException e) {
			reply = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
		}
		// Runs after every outcome: after a successful rename nothing is left to delete, after a
		// cancel or an error it drops the partial file.
		part.delete();
		send(reply, intent);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// Example: a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1500, while a
		// request stamped 2000 for the same address still downloads.
		return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
	}

	private void send(Intent reply, Intent request) {
		// putExtras copies the request's extras onto the reply, so listeners can match it by
		// FROM_URI or TO_PATH.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}

	/** Downloads into part, then moves it to target; false when the download was cancelled. */
	private boolean download(Intent request, File target, File part) throws IOException {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");

		if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			throw new IOException(target.getName() + " already exists");
		}
		if (isCancelled(request)) {
			return false;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (request.hasExtra(EXTRA + "ACCEPT_HEADER")) {
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage()
						+ ": " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared: "text/html; charset=utf-8" is
			// checked as "text/html".
			if ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Not audio (" + type + "): " + fromUri);
			}
			// getContentLength() gives -1 when unknown, clamped to 0; 250000 bytes give a step of
			// 2500, 50 bytes give total/100 = 0 and so a step of 1, and an unknown length uses
			// 65536.
			long total = Math.max(connection.getContentLength(), 0);
			// Progress goes out about once for every hundredth of the file.
			long step = (total > 0) ? Math.max(total / 100, 1) : 65536;
			long done = 0;

			send(new Intent(BROADCAST + "DOWNLOADING"), request);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; done += n) {
					if (isCancelled(request)) {
						return false;
					}
					out.write(buffer, 0, n);
					// Sends when this chunk crosses a multiple of step: with step 2500, done 2000
					// and n 1000, 3000/2500 is 1 against 0, so one PROGRESS goes out.
					if ((done + n) / step > done / step) {
						send(new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done + n)
								.putExtra(EXTRA + "TOTAL_BYTES", total), request);
					}
				}
			}
			// renameTo reports failure by returning false rather than throwing, so it is turned
			// into an error here.
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + target.getPath());
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}
}
