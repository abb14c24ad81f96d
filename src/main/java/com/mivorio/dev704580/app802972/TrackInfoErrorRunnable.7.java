/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio331479 activity;

	TrackInfoErrorRunnable(Audio331479 activity) {
		super();
		this.activity = activity;
		return;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
