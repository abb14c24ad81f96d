package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331241$19 implements Runnable {
   final Audio331241 this$0;

   Audio331241$19(Audio331241 var1) {
      this.this$0 = var1;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
