/*
 * Binds one requested track to a stream-info request and forwards the result to the screen.
 */
package com.mivorio.dev704580.app802972;

/**
 * Shoutcast stream info callback for the track chosen for playback.
 */
final class Audio331169StreamListener implements StreamInfoTask.DownloadListener {
    final Audio331169 audio;
    final AudioItem trackToPlay;

    Audio331169StreamListener(Audio331169 audio, AudioItem item) {
        this.audio = audio;
        this.trackToPlay = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The track comes from construction, so the info is tied to the request rather than to
        // whatever is current.
        this.audio.showTrackInfo(this.trackToPlay, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store the returned text in lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
