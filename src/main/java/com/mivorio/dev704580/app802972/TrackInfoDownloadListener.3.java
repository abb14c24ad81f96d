/*
 * Forwards a finished download to Audio331473.showTrackInfo. On error it only records the returned
 * HTML on the owner, and only for types -3 and -1.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoDownloadListener implements DownloadListener {
	
	final Audio331473 owner;
	
	final AudioItem item;
	
	TrackInfoDownloadListener(final Audio331473 el, final AudioItem item) {
		this.owner = el;
		this.item = item;
	}
	

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio331473.showTrackInfo(owner, item, result);
	}

	
	@Override
	public final void onDownloadError(final String html, final int type) {
		if (type == -3 || type == -1) {
			owner.lastBadHtml = html;
		}
	}
}
