/*
 * When a track lookup finishes, closes dialog 3, stops the lookup and fills audio's info fields,
 * taking title and description from the item and artist, album and genre from the track, or blanks
 * when the track is null, with comment always blank. It then updates the info, marks it available,
 * resets the info dialog and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio328997TrackInfoListener implements TrackInfoListener {

    final Audio328997 audio;
    
    final AudioItem item;
    
    Audio328997TrackInfoListener(Audio328997 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo track) {
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.infoTitle = this.item.title;
        if (track != null) {
            audio.infoArtist = track.artist;
            audio.infoAlbum = track.album;
            audio.infoGenre = track.genre;
        }else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = this.item.description;
        audio.updateTrackInfo();
        audio.infoAvailable = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(2);
    }

}
