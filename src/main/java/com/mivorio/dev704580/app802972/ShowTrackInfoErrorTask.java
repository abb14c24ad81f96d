package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    final Audio329001 this$0;

    ShowTrackInfoErrorTask(Audio329001 audio329001) {
        this.this$0 = audio329001;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows the failure in a toast; a duration of 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
