package com.mivorio.dev704580.app802972;

final class Audio331181$17 implements TrackInfoListener {
    final Audio331181 this$0;

    Audio331181$17(Audio331181 audio331181, AudioItem audioitem) {
        this$0 = audio331181;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        this$0.removeDialog(3);
        Audio331181.access$4500(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        }
        else {
            // With no track info, the fields are set to empty strings rather than left over from
            // an earlier track, so the dialog never shows stale data.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.uri;
        Audio331181.access$4300(this$0);
        this$0.hasTrackInfo = true;
        Audio331181.access$4700(this$0);
        this$0.showDialog(2);
    }
}
