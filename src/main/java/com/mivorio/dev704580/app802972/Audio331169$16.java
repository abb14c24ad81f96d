package com.mivorio.dev704580.app802972;

/**
 * Shoutcast stream info callback for the track chosen for playback.
 */
final class Audio331169$16 implements StreamInfoTask.DownloadListener {
    final Audio331169 this$0;
    final AudioItem val$trackToPlay;

    Audio331169$16(Audio331169 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$trackToPlay = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio331169.access$2900(this.this$0, this.val$trackToPlay, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
