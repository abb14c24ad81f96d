/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331492_Various_4 implements Runnable {
    
	private Audio331492 owner;
	Audio331492_Various_4(Audio331492 owner){
		this.owner = owner;
	}

    @Override
    public final void run() {
    	// 3: downloading track info dialog
    	owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
