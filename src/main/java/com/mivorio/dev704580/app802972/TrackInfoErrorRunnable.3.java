/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio331451 activity;
	
	TrackInfoErrorRunnable(Audio331451 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
