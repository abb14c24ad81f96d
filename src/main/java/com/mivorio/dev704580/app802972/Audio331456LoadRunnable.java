/*
 * Posted instead of a lookup for a live stream whose address equals lastBadHtml. It ends the
 * lookup state, fills the fields from the item and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio331456LoadRunnable
    implements Runnable
{

    final Audio331456 audio;
    final AudioItem item;

    Audio331456LoadRunnable(Audio331456 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This path shows the same info dialog as the listener without any track metadata, using
        // only the title and description.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        // A blank comment keeps the status section hidden.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
