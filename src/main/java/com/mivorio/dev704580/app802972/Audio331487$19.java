/*
 * Removes dialog 3 from the outer activity and shows a toast with the unable_to_get_track_info
 * text.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331487$19
  implements Runnable {
    Audio331487$19(Audio331487 audio331487) {
        this.outer = audio331487;
    }

    final Audio331487 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
