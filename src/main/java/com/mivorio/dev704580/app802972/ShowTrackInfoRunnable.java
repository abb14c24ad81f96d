/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and the
 * shoutcast field, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio329000 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio329000 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio329000.access$4500(owner);
        Audio329000.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio329000.access$4300(owner);
        // Set before showDialog(2), so the flag is already true by the time dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
