/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331251$19 implements Runnable {
	final Audio331251 audio;

	Audio331251$19(Audio331251 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Remove the dialog in question
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
