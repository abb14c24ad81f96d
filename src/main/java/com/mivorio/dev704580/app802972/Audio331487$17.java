/*
 * Callback that fills the outer activity's track fields from the item and the loaded info,
 * refreshes the views and shows dialog 2 after removing dialog 3. Title and description always
 * come from the item, and the Shoutcast field is left empty.
 */
package com.mivorio.dev704580.app802972;

final class Audio331487$17
  implements InfoCallback {
    
	Audio331487$17(Audio331487 audio331487, AudioItem audioItem) {
        this.outer = audio331487; this.item = audioItem;
    }

    final Audio331487 outer;
    final AudioItem item;
    
    @Override
    public final void onInfoLoaded(AudioInfo audioInfo) {
        outer.removeDialog(3);
        Audio331487.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        if (audioInfo != null) {
            outer.trackArtist = audioInfo.artist;
            outer.trackAlbum = audioInfo.album;
            outer.trackYear = audioInfo.year;
        } else {
            // With no info loaded, artist, album and year become empty strings rather than keeping
            // whatever the fields held before.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio331487.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio331487.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
