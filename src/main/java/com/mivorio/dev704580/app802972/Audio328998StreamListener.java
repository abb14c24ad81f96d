/*
 * Passes download results for one item back to audio: stream info goes to handleStreamInfo
 * together with that item, while an error with status -3 or -1 records its URL in lastBadHtml and
 * any other status is ignored.
 */
package com.mivorio.dev704580.app802972;

final class Audio328998StreamListener implements StreamInfoTask.DownloadListener {
    
    final Audio328998 audio;
    
    final AudioItem item;
    
    Audio328998StreamListener(Audio328998 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streams) {
        audio.handleStreamInfo(item, streams);
    }

    @Override
    public final void onError(String streamUrl, int status) {
        //-- remember the url reported with these status codes
        if (status == -3 || status == -1) {
            audio.lastBadHtml = streamUrl;
        }
    }

}
