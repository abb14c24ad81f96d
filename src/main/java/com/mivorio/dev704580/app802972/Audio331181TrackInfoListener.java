/*
 * Applies a tag read result for one item and opens dialog 2 with it; a null result gives empty
 * artist, album and year.
 */
package com.mivorio.dev704580.app802972;

final class Audio331181TrackInfoListener implements TrackInfoListener {
    final Audio331181 audio;

    Audio331181TrackInfoListener(Audio331181 audio331181, AudioItem audioitem) {
        audio = audio331181;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        audio.removeDialog(3);
        // The lookup stops before any field changes.
        audio.stopTrackInfoLookup();
        audio.infoTitle = item.title;
        if (trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        }
        else {
            // With no track info, the fields are set to empty strings rather than left over from
            // an earlier track, so the dialog never shows stale data.
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is empty and the url comes from the item on both branches.
        audio.infoComment = "";
        audio.infoUrl = item.uri;
        audio.updateTrackInfo();
        audio.hasTrackInfo = true;
        // Reset comes after the fields and hasTrackInfo are set, where the fallback runnable
        // resets first.
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
