/*
 * Opens the info dialog for an item without reading its tags, filling the title and url from the
 * item and leaving the other fields empty.
 */
package com.mivorio.dev704580.app802972;

final class Audio331181LoadRunnable
    implements Runnable {

    Audio331181LoadRunnable(Audio331181 audio331181, AudioItem audioitem) {
        audio = audio331181;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same end state as a successful load but with no track data; unlike the listener,
        // resetTrackInfoDialog runs before the fields are set.
        audio.removeDialog(3);
        audio.stopTrackInfoLookup();
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        // The url is the item's uri, the same value the track info listener uses.
        audio.infoUrl = item.uri;
        audio.updateTrackInfo();
        audio.hasTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Both fields are final and set once in the constructor, which comes before them in the file.
     */
    final Audio331181 audio;
    final AudioItem item;
}
