/*
 * Opens the info dialog for an item whose tags were not read, setting trackInfoLoaded before
 * dialog 2 is shown.
 */
package com.mivorio.dev704580.app802972;

final class Audio331241LoadRunnable implements Runnable {
   final Audio331241 audio;
   final AudioItem item;

   Audio331241LoadRunnable(Audio331241 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same flow as the track info listener, with no metadata: only the title and description
      // come from the item.
      this.audio.removeDialog(3);
      this.audio.stopTrackInfoLookup();
      // Reset runs before the fields are written here; the track info listener runs it after them.
      this.audio.resetTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoComment = "";
      // The description comes from the item, so this path still shows it.
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfo();
      this.audio.trackInfoLoaded = true;
      // Shown last, after every field and flag is set.
      this.audio.showDialog(2);
   }
}
