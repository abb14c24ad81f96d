/*
 * Passes one track's stream info download result to the activity: on success it shows the track
 * info, and on error codes -3 or -1 it stores the returned text in the activity's lastHtml. Other
 * error codes are ignored.
 */
package com.mivorio.dev704580.app802972;

final class StreamInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio331476 activity;

    final AudioItem item;

    StreamInfoDownloadListener(Audio331476 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.lastHtml = str;
        }
    }
}
