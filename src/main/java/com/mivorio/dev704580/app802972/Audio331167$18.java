/*
 * Shows the info dialog for one AudioItem with only its title and description, leaving artist,
 * album, year and comment blank; unlike Audio331167$17 it calls access$4700 before filling the
 * fields.
 */
package com.mivorio.dev704580.app802972;

final class Audio331167$18 implements Runnable {
    final Audio331167 audio;
    final AudioItem item;

    Audio331167$18(Audio331167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio331167.access$4500(audio);
        Audio331167.access$4700(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio331167.access$4300(audio);
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}
