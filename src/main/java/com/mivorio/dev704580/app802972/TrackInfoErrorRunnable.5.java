/*
 * Runnable that closes one of the owner's dialogs and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio331473 owner;

	TrackInfoErrorRunnable(final Audio331473 el) {
		this.owner = el;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
