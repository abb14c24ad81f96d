/*
 * Passes a ShoutcastInfoLoader result for one AudioItem back to the owner with that item; errors
 * only record their message on the owner for response codes -3 and -1.
 */
package com.mivorio.dev704580.app802972;

final class Audio331492_Various implements ShoutcastInfoLoader.Listener {
    
	private Audio331492 owner;
	private AudioItem item;
	Audio331492_Various(Audio331492 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (DownloadResult download){
		owner.onDownloadResult(item, download);
	}
	
	@Override
	public final void onError (String message, int responseCode){
		// Keep the response body for these error codes
		if (responseCode == -3 || responseCode == -1){
			owner.lastBadHtml = message;
		}
	}
}
