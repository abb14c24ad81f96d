package com.mivorio.dev704580.app802972;

final class Audio331169$18 implements Runnable {
    final Audio331169 this$0;
    final AudioItem val$trackToPlay;

    Audio331169$18(Audio331169 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$trackToPlay = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio331169.access$4500(this.this$0);
        Audio331169.access$4700(this.this$0);
        this.this$0.trackInfoTitle = this.val$trackToPlay.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$trackToPlay.description;
        Audio331169.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
