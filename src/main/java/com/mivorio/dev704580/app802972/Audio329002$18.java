/*
 * Shows dialog 2 for one audio item without track info: dialog 3 is removed, only the item's title
 * and description are kept, and every other info field is blanked.
 */
package com.mivorio.dev704580.app802972;

final class Audio329002$18 implements Runnable {
    final Audio329002 activity;
    final AudioItem audioItem;

    Audio329002$18(Audio329002 audio329002, AudioItem audioItem) {
        activity = audio329002;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio329002.access$4500(activity);
        Audio329002.access$4700(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio329002.access$4300(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
