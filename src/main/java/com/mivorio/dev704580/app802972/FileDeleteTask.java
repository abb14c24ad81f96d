/*
 * Deletes paths on a background thread and reports one combined result to the listener on the main
 * thread.
 */
package com.mivorio.dev704580.app802972;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its listener on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onComplete(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every path after a failure: a missing first
			// file and an existing second one deletes the second and returns false; no paths at
			// all gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onComplete(success);
	}
}
