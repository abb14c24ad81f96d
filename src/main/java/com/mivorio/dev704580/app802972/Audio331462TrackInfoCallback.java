/*
 * Runs when an asset or address tag lookup ends for Audio331462. It closes dialog 3, clears the
 * lookup state, stores the item title and the tags, copies them into dialog 2, scrolls it to its
 * top and shows it.
 */
package com.mivorio.dev704580.app802972;

final class Audio331462TrackInfoCallback implements TrackInfoListener {
    final Audio331462 audio;
    final AudioItem item;

    Audio331462TrackInfoCallback(Audio331462 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 shows the results.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.trackInfoItemTitle = item.title;
        // A null result still opens the dialog, with blank title, artist and album.
        if (trackInfo != null) {
            // The tag title becomes the subtitle under the item title in updateTrackInfo.
            audio.trackInfoTitle = trackInfo.title;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        // Always blank, so the status section stays hidden.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        // Set before the helper call and showDialog(2), so the dialog sees the loaded fields.
        audio.trackInfoLoaded = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }
}
