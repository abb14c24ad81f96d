/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows a long toast.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331181ErrorRunnable
    implements Runnable {

    Audio331181ErrorRunnable(Audio331181 audio331181) {
        audio = audio331181;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only dialog 3 is closed; hasTrackInfo and the info fields are left as they were.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Declaring the field after its uses is legal in Java; the constructor sets it once.
     */
    final Audio331181 audio;
}
