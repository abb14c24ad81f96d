/*
 * Reports a stream info download for one AudioItem back to its activity. Success shows the item's
 * track info, and error codes -3 or -1 store the failing URL in lastBadHtml.
 */
package com.mivorio.dev704580.app802972;

final class Audio331184$16 implements StreamInfoTask.DownloadListener {

	final AudioItem item;

	Audio331184$16(Audio331184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadError(String url, int code) {
		if (code == -3 || code == -1) {
			activity.lastBadHtml = url;
		}
	}

	final Audio331184 activity;
}
