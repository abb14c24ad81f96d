/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331167$19 implements Runnable {
    final Audio331167 audio;

    Audio331167$19(Audio331167 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
