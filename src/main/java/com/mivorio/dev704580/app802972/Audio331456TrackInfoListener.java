/*
 * Runs when an asset or address tag lookup ends. It closes dialog 3, clears the lookup state,
 * fills the fields from the item and the tags, copies them into dialog 2 with updateTrackInfo,
 * scrolls it to its top and shows it.
 */
package com.mivorio.dev704580.app802972;

final class Audio331456TrackInfoListener
    implements TrackInfoListener
{

    final Audio331456 audio;
    final AudioItem item;

    Audio331456TrackInfoListener(Audio331456 activity, AudioItem item)
    {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear together.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.infoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and genre.
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            // Empty strings rather than null are assigned so that the displayed fields are
            // cleared.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // The comment is always blank, so the status section stays hidden.
        audio.infoComment = "";
        // The item's description, not a tag, fills the description section.
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
