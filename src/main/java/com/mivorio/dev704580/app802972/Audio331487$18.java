/*
 * Shows track info without any loaded metadata. It removes dialog 3, resets and prepares the
 * dialog, takes only title and description from the item, blanks the other fields, refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio331487$18
  implements Runnable {
    Audio331487$18(Audio331487 audio331487, AudioItem audioItem) {
        this.outer = audio331487; this.item = audioItem;
    }

    final Audio331487 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio331487.clearTrackInfo(outer);
        Audio331487.prepareTrackInfoDialog(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio331487.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
