/*
 * Fills the owner's track info fields for one AudioItem and shows dialog 2 after removing dialog
 * 3. The fields are set before updateTrackInfoViews, so the views show the new values.
 */
package com.mivorio.dev704580.app802972;

final class Audio331466$17
    implements TrackInfoListener
{

    final Audio331466 owner;
    final AudioItem item;

    Audio331466$17(Audio331466 audio331466, AudioItem audioitem)
    {
        owner = audio331466;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks the artist, album and year. The title and description always come
        // from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoControls();
        owner.showDialog(2);
    }
}
