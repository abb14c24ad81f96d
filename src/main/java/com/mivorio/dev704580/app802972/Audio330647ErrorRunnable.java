/*
 * Runs when the track info cannot be obtained: it closes dialog 3 and shows a long toast, and
 * leaves every track field and trackInfoLoaded unchanged.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio330647ErrorRunnable implements Runnable {

	final Audio330647 outer;

	Audio330647ErrorRunnable(final Audio330647 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
