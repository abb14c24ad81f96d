/*
 * Reports a failed track info lookup on the Audio329001 screen; since Toast.makeText needs a
 * thread with a Looper, it has to run on such a thread, such as the main thread.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio329001 audio;

    ShowTrackInfoErrorTask(Audio329001 audio329001) {
        this.audio = audio329001;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows the failure in a toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
