package com.mivorio.dev704580.app802972;

final class Audio331456$16 implements StreamInfoTask.DownloadListener {
    final Audio331456 this$0;
    final AudioItem val$item;

    Audio331456$16(Audio331456 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        Audio331456.access$2900(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 are stored for display; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = errorMessage;
        }
    }
}
