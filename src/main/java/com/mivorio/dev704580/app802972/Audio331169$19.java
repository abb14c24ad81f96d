package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331169$19 implements Runnable {

    final Audio331169 this$0;

    Audio331169$19(Audio331169 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
