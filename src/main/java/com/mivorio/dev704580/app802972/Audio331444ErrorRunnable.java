/*
 * Posted on AudioListActivity's handler when a lookup cannot run; removing dialog 3 rather than
 * dismissing it makes the next request build a new one.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio331444ErrorRunnable implements Runnable {
	final Audio331444 parent;
	
	Audio331444ErrorRunnable(Audio331444 parent) {
		this.parent = parent;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
