/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows a long toast, and changes
 * no track field or flag.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331241ErrorRunnable implements Runnable {
   final Audio331241 audio;

   Audio331241ErrorRunnable(Audio331241 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
