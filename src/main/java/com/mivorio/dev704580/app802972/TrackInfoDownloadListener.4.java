/*
 * Passes the result of a stream-info download to the activity: on success it shows track info for
 * the stored item, and on error codes -1 and -3 only the response text is kept in lastBadHtml;
 * other codes are ignored.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Audio331479 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio331479 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void onDownloaded(StreamInfo info) {
		this.activity.showTrackInfo(this.item, info);
		return;
	}

	@Override
	public final void onError(String response, int errorCode) {
		if ((errorCode == -1) || (errorCode == -3)) {
			this.activity.lastBadHtml = response;
		}
		return;
	}
}
