/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio329002$19 implements Runnable {
    final Audio329002 activity;

    Audio329002$19(Audio329002 audio329002) {
        activity = audio329002;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
