/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio329000 owner;

    TrackInfoErrorRunnable(Audio329000 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
