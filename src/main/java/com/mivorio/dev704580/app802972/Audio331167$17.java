/*
 * Completes a track-info request for one AudioItem: it closes dialog 3, fills the Audio331167 info
 * fields from the item and the returned TrackInfo, sets showTrackInfo and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio331167$17 implements InfoCallback {
    final Audio331167 audio;
    final AudioItem item;

    Audio331167$17(Audio331167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio331167.access$4500(audio);
        audio.infoTitle = item.title;
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio331167.access$4300(audio);
        audio.showTrackInfo = true;
        Audio331167.access$4700(audio);
        audio.showDialog(2);
    }
}
