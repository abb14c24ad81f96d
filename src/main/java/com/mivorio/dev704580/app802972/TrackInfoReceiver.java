/*
 * Fills the owner's track-info fields when a lookup returns, taking title and description from the
 * item and artist, album and year from the result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev704580.app802972;

// ****************************************************************************************************
//  TrackInfoReceiver
// ****************************************************************************************************

final class TrackInfoReceiver implements TrackInfoListener {
    final Audio329000 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio329000 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio329000.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // A null result sets the three fields to empty strings instead of reading them from a
        // missing object.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio329000.access$4300(owner);
        // The flag is raised before showDialog(2) is called.
        owner.showingTrackInfo = true;
        Audio329000.access$4700(owner);
        owner.showDialog(2);
    }
}
