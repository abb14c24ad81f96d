package com.mivorio.dev704580.app802972;

final class Audio331456$17
    implements TrackInfoListener
{

    final Audio331456 this$0;
    final AudioItem val$item;

    Audio331456$17(Audio331456 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two dialogs never appear together.
        this$0.removeDialog(3);
        Audio331456.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and genre.
        if (trackInfo != null)
        {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else
        {
            // Empty strings rather than null are assigned so that the displayed fields are
            // cleared.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio331456.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio331456.access$4700(this$0);
        this$0.showDialog(2);
    }
}
