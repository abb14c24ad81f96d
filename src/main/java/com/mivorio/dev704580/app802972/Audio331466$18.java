/*
 * Shows the item's title and description with artist, album, year and shoutcast blanked, after
 * removing dialog 3. Unlike Audio331466$17, it calls updateTrackInfoControls before
 * showingTrackInfo becomes true.
 */
package com.mivorio.dev704580.app802972;

final class Audio331466$18
    implements Runnable
{

    final Audio331466 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.updateTrackInfoControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio331466$18(Audio331466 audio331466, AudioItem audioitem)
    {
        owner = audio331466;
        item = audioitem;
    }
}
