/*
 * Shows track info for one item without looked-up metadata. It closes dialog 3 and the progress
 * display, clears the earlier state, and fills the title and description from the item, leaving
 * artist, album, year and shoutcast empty. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoRefreshRunnable implements Runnable {
    final Audio331476 activity;

    final AudioItem item;

    TrackInfoRefreshRunnable(Audio331476 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfoProgress();
        this.activity.clearTrackInfoState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
