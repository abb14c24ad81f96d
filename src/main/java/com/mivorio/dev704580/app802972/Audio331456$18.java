package com.mivorio.dev704580.app802972;

final class Audio331456$18
    implements Runnable
{

    final Audio331456 this$0;
    final AudioItem val$item;

    Audio331456$18(Audio331456 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // This path shows the same info dialog as the listener without any track metadata, using
        // only the title and description.
        this$0.removeDialog(3);
        Audio331456.access$4500(this$0);
        Audio331456.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio331456.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
