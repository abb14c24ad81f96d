package com.mivorio.dev704580.app802972;

final class Audio331181$16 implements StreamInfoTask.DownloadListener {
    final Audio331181 this$0;

    Audio331181$16(Audio331181 audio331181, AudioItem audioitem) {
        this$0 = audio331181;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Audio331181.access$2900(this$0, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message; other codes are dropped.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
        }
    }
}
