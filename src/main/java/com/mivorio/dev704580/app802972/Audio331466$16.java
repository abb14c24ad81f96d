/*
 * Passes a stream info download result for one AudioItem to its Audio331466 owner. Failure codes
 * -3 and -1 keep the failure text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev704580.app802972;

final class Audio331466$16
    implements StreamInfoTask.DownloadListener
{

    final Audio331466 owner;
    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.loadTrackInfo(item, streaminfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    Audio331466$16(Audio331466 audio331466, AudioItem audioitem)
    {
        owner = audio331466;
        item = audioitem;
    }
}
