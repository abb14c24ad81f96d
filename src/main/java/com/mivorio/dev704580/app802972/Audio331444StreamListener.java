/*
 * Receives a StreamInfoTask's outcome for one live stream. A result goes to
 * AudioListActivity.showTrackInfo, which sets dialog 2 directly and leaves this screen's info
 * fields alone.
 */
package com.mivorio.dev704580.app802972;

/**
 * Forwards download results for one station item to the parent activity.
 */
final class Audio331444StreamListener implements StreamInfoTask.DownloadListener {
	final Audio331444 parent;	
	final AudioItem item;
	
	Audio331444StreamListener(Audio331444 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		parent.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String text, int code) {
		// Only codes -3 and -1 update the station status text; others are ignored.
		if (code == -3 || code == -1) {
			// onPrepareDialog compares this text with a stream's address before asking its server
			// again.
			parent.lastBadHtml = text;
		}
	}
}
