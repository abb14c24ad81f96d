/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331244$19 implements Runnable {

	final Audio331244 outer;


	Audio331244$19(final Audio331244 outer) {
		this.outer = outer;
	}


	@Override
	public final void run() {

		outer.removeDialog(3);

		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();

	}

}
