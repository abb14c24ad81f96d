/*
 * Sends the result of a StreamInfoTask lookup for one item to the activity. Stream info is shown
 * for that item; on error codes -3 and -1, the message is kept in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev704580.app802972;

final class StreamInfoCallback implements StreamInfoTask.DownloadListener {
    final Audio331462 audio;
    final AudioItem item;

    StreamInfoCallback(Audio331462 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
