/*
 * Binds one requested item to a stream-info request, passing results to the screen and keeping
 * selected error messages in lastBadHtml.
 */
package com.mivorio.dev704580.app802972;

final class Audio331241StreamListener implements StreamInfoTask.DownloadListener {
   final Audio331241 audio;
   final AudioItem item;

   Audio331241StreamListener(Audio331241 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo streamInfo) {
      // Passes the stream info, with the item captured when this listener was created, on to the
      // outer activity.
      this.audio.showTrackInfo(this.item, streamInfo);
   }

   @Override
   public final void onError(String errorMessage, int errorType) {
      // Only error types -3 and -1 keep the message in lastBadHtml; all other errors are ignored.
      if(errorType == -3 || errorType == -1) {
         // A later matching error replaces an earlier one; nothing here clears the field.
         this.audio.lastBadHtml = errorMessage;
      }

   }
}
