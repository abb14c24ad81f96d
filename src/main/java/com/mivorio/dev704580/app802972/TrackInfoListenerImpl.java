/*
 * Handles a finished track info lookup for one item. It closes dialog 3 and clears the activity's
 * metadataTask and pendingItem. It copies the item's title and description, plus the artist, album
 * and year when trackInfo is non-null (empty strings otherwise), into the activity. Then it resets
 * the scroll position and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoListenerImpl implements TrackInfoListener {
    final Audio331476 activity;

    final AudioItem item;

    TrackInfoListenerImpl(Audio331476 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
