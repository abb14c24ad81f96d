package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331181$19
    implements Runnable {

    Audio331181$19(Audio331181 audio331181) {
        this$0 = audio331181;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Only dialog 3 is closed; hasTrackInfo and the info fields are left as they were.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio331181 this$0;
}
