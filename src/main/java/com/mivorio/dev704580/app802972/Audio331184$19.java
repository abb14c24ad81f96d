/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331184$19 implements Runnable {

	Audio331184$19(Audio331184 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio331184 activity;
}
