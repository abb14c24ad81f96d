/*
 * When run, removes the dialog with id 3 from audio and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio328998ErrorRunnable implements Runnable {

    final Audio328998 audio;
    
    Audio328998ErrorRunnable(Audio328998 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
