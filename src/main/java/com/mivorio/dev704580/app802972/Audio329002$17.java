/*
 * On receiving track info for one audio item, removes dialog 3, fills the activity's info fields
 * from the item and the track info, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio329002$17 implements TrackInfoListener {
    final Audio329002 activity;
    final AudioItem audioItem;

    Audio329002$17(Audio329002 audio329002, AudioItem audioItem) {
        activity = audio329002;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio329002.access$4500(activity);
        activity.infoTitle = this.audioItem.title;
        // A null result blanks artist, album and genre so that values left from an earlier item
        // are not shown.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = this.audioItem.description;
        Audio329002.access$4300(activity);
        activity.showingTrackInfo = true;
        Audio329002.access$4700(activity);
        activity.showDialog(2);
    }
}
