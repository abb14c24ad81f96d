package com.mivorio.dev704580.app802972;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio329001 this$0;
    final AudioItem val$audioItem;

    TrackInfoCallback(Audio329001 audio329001, AudioItem audioItem) {
        this.this$0 = audio329001;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown; clearing the old fields first means values
        // from the previous track cannot carry over.
        this.this$0.removeDialog(3);
        Audio329001.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        // When no track info is returned, the artist, album and year are set to empty strings so
        // the views show no stale values.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared, because this path only handles item tracks.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        Audio329001.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio329001.refreshTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
