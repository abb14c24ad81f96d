/*
 * Shows the track info dialog with only the item's title and description, every other track field
 * set to empty.
 */
package com.mivorio.dev704580.app802972;

final class Audio331492_Various_3 implements Runnable {
    
	private Audio331492 owner;
	private AudioItem item;
	Audio331492_Various_3(Audio331492 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
    	// 3: downloading track info dialog, 2: track info dialog
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
    	// Called here before the fields are filled, unlike the audio-info listener, which calls it
    	// afterwards.
    	owner.trackInfoShowing();
        // Show what we got...
        owner.trackTitle = item.title;
        owner.trackArtist = owner.trackAlbum = owner.trackYear = owner.trackShoutcast = "";
        owner.trackDescription = item.description; 
        owner.showExternalImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
