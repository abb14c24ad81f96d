package com.mivorio.dev704580.app802972;

final class Audio331241$16 implements StreamInfoTask.DownloadListener {
   final Audio331241 this$0;
   final AudioItem val$item;

   Audio331241$16(Audio331241 var1, AudioItem var2) {
      this.this$0 = var1;
      this.val$item = var2;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // Passes the stream info, with the item captured when this listener was created, on to the
      // outer activity.
      Audio331241.access$2900(this.this$0, this.val$item, streamInfo);
   }

   @Override
   public final void onError(String errorMessage, int errorType) {
      // Only error types -3 and -1 keep the message in lastBadHtml; all other errors are ignored.
      if(errorType == -3 || errorType == -1) {
         this.this$0.lastBadHtml = errorMessage;
      }

   }
}
