/*
 * Forwards loaded stream info for one AudioItem to Audio329001.onStreamInfoLoaded, and on certain
 * errors records the failing url on the activity.
 */
package com.mivorio.dev704580.app802972;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio329001 audio;
    final AudioItem audioItem;

    TrackDownloadListener(Audio329001 audio329001, AudioItem audioItem) {
        this.audio = audio329001;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio329001.onStreamInfoLoaded(this.audio, this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String currentUrl, int errorCode) {
        // only these error codes mark the url as bad
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code leaves lastBadHtml unchanged and does nothing else here.
            this.audio.lastBadHtml = currentUrl;
        }
    }
}
