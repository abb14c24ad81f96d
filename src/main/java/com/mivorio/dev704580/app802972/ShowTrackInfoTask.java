package com.mivorio.dev704580.app802972;

final class ShowTrackInfoTask implements Runnable {
    final Audio329001 this$0;
    final AudioItem val$audioItem;

    ShowTrackInfoTask(Audio329001 audio329001, AudioItem audioItem) {
        this.this$0 = audio329001;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Clears the fields and shows dialog 2 with only the item's title and description; artist,
        // album, year and shoutcast stay empty.
        this.this$0.removeDialog(3);
        Audio329001.clearTrackInfo(this.this$0);
        // The dialog is refreshed before the new title is set, so it shows empty fields until it
        // is shown again.
        Audio329001.refreshTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.val$audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        Audio329001.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
