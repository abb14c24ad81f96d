package com.mivorio.dev704580.app802972;

final class Audio331181$18
    implements Runnable {

    Audio331181$18(Audio331181 audio331181, AudioItem audioitem) {
        this$0 = audio331181;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same end state as a successful load but with no track data; unlike the listener,
        // access$4700 runs before the fields are set.
        this$0.removeDialog(3);
        Audio331181.access$4500(this$0);
        Audio331181.access$4700(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.uri;
        Audio331181.access$4300(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio331181 this$0;
    final AudioItem item;
}
