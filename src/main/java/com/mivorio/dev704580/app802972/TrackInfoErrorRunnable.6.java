/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio331476 activity;

    TrackInfoErrorRunnable(Audio331476 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
