package com.mivorio.dev704580.app802972;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    final Audio329001 this$0;
    final AudioItem val$audioItem;

    TrackDownloadListener(Audio329001 audio329001, AudioItem audioItem) {
        this.this$0 = audio329001;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio329001.onStreamInfoLoaded(this.this$0, this.val$audioItem, streamInfo);
    }

    @Override
    public final void onError(String currentUrl, int errorCode) {
        // only these error codes mark the url as bad
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = currentUrl;
        }
    }
}
