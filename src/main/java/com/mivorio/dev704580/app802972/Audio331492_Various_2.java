/*
 * When audio info for an item arrives, fills the owner's track fields from it, or blanks artist,
 * album and year when it is null, then shows dialog 2 with them.
 */
package com.mivorio.dev704580.app802972;

final class Audio331492_Various_2 implements AudioInfoListener {
    
	private Audio331492 owner;
	private AudioItem item;
	Audio331492_Various_2(Audio331492 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onAudioInfo (AudioInfo info) {
    	// 3: downloading track info dialog, 2: track info dialog
    	owner.removeDialog(3);
    	// Fields are assigned after resetTrackInfo and before showDialog(2), so the dialog opens
    	// with these values.
    	owner.resetTrackInfo();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = owner.trackAlbum = owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showExternalImage();
        owner.showingTrackInfo = true;
        owner.trackInfoShowing();
        owner.showDialog(2);
    }
}
