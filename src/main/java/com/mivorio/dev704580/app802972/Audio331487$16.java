/*
 * Download listener that hands the finished result, together with the outer activity and the
 * chosen item, to Audio331487.showTrackInfo. It stores a status message as lastErrorMessage only
 * for codes -3 and -1.
 */
package com.mivorio.dev704580.app802972;

final class Audio331487$16
  implements ShoutcastInfoLoader.DownloadListener {
    Audio331487$16(Audio331487 audio331487, AudioItem audioItem) {
        this.outer = audio331487; this.item = audioItem;
    }

    final Audio331487 outer;
    final AudioItem item;
    
    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        Audio331487.showTrackInfo(outer, item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
