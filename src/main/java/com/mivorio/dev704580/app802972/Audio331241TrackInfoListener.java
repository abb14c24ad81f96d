/*
 * Applies a tag read result for one item and opens dialog 2. A null result gives empty artist,
 * album and year, while the title and description still come from the item.
 */
package com.mivorio.dev704580.app802972;

final class Audio331241TrackInfoListener implements TrackInfoListener {
   final Audio331241 audio;
   final AudioItem item;

   Audio331241TrackInfoListener(Audio331241 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      // The lookup stops before any field is written.
      this.audio.stopTrackInfoLookup();
      this.audio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         // Missing track info becomes empty strings, so the dialog fields are never null.
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The comment is always empty, and the description comes from the item on both branches.
      this.audio.trackInfoComment = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackInfo();
      // Set before showDialog so the dialog is built with the loaded fields.
      this.audio.trackInfoLoaded = true;
      // Reset comes after the fields, just before the dialog is shown.
      this.audio.resetTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
