/*
 * Passes stream info for one audio item on to the activity, and stores a message in streamMessage
 * only when its code is -3 or -1, ignoring all other codes.
 */
package com.mivorio.dev704580.app802972;

final class Audio329002$16 implements StreamInfoTask.DownloadListener {
    final Audio329002 activity;
    final AudioItem audioItem;

    Audio329002$16(Audio329002 audio329002, AudioItem audioItem) {
        activity = audio329002;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio329002.access$2900(activity, audioItem, streamInfo);
    }

    @Override
    public final void onMessage(String str, int i) {
        if (i == -3 || i == -1) {
            activity.streamMessage = str;
        }
    }

}
