package com.mivorio.dev704580.app802972;

final class Audio331241$17 implements TrackInfoListener {
   final Audio331241 this$0;
   final AudioItem val$item;

   Audio331241$17(Audio331241 var1, AudioItem var2) {
      this.this$0 = var1;
      this.val$item = var2;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      Audio331241.access$4500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         // Missing track info becomes empty strings, so the dialog fields are never null.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio331241.access$4300(this.this$0);
      // Set before showDialog so the dialog is built with the loaded fields.
      this.this$0.trackInfoLoaded = true;
      Audio331241.access$4700(this.this$0);
      this.this$0.showDialog(2);
   }
}
