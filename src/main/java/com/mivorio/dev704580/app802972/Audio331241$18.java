package com.mivorio.dev704580.app802972;

final class Audio331241$18 implements Runnable {
   final Audio331241 this$0;
   final AudioItem val$item;

   Audio331241$18(Audio331241 var1, AudioItem var2) {
      this.this$0 = var1;
      this.val$item = var2;
   }

   @Override
   public final void run() {
      // Same flow as the track info listener, with no metadata: only the title and description
      // come from the item.
      this.this$0.removeDialog(3);
      Audio331241.access$4500(this.this$0);
      Audio331241.access$4700(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio331241.access$4300(this.this$0);
      this.this$0.trackInfoLoaded = true;
      // Shown last, after every field and flag is set.
      this.this$0.showDialog(2);
   }
}
