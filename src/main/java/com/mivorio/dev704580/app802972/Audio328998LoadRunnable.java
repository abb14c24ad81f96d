/*
 * When run, closes dialog 3, stops any track info lookup and resets the info dialog, then fills
 * audio's info fields from the item alone, with artist, album, genre and comment blank, marks the
 * info available and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio328998LoadRunnable implements Runnable {

    final Audio328998 audio;
    
    final AudioItem item;
    
    Audio328998LoadRunnable(Audio328998 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.updateTrackInfo();
        audio.infoAvailable = true;
        audio.showDialog(2);
    }

}
