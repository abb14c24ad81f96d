/*
 * Receives a StreamInfoTask's outcome for one live stream. A result goes to
 * AudioListActivity.showTrackInfo, which sets dialog 2 itself and leaves this screen's info fields
 * as they were.
 */
package com.mivorio.dev704580.app802972;

final class Audio331456StreamListener implements StreamInfoTask.DownloadListener {
    final Audio331456 audio;
    final AudioItem item;

    Audio331456StreamListener(Audio331456 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 are stored for display; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            // onPrepareDialog compares this with a stream's address.
            audio.lastBadHtml = errorMessage;
        }
    }
}
