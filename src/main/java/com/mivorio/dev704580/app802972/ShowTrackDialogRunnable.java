/*
 * Resets the track-info dialog and reopens it for one item using only the item's own data. It
 * removes dialog 3, stops any lookup, clears the stream fields, sets title and description from
 * the item, then shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class ShowTrackDialogRunnable implements Runnable {
    final Audio331462 audio;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio331462 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.trackInfoItemTitle = item.title;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
