/*
 * Forwards stream info for a captured item to the screen and keeps certain error messages in
 * lastBadHtml.
 */
package com.mivorio.dev704580.app802972;

final class Audio331181StreamListener implements StreamInfoTask.DownloadListener {
    final Audio331181 audio;

    Audio331181StreamListener(Audio331181 audio331181, AudioItem audioitem) {
        audio = audio331181;
        item = audioitem;
    }

    /**
     * The item is fixed at construction, so a late callback still refers to the requested track.
     */
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        audio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message; other codes are dropped.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
