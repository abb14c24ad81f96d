/*
 * Passes finished stream info on to showTrackInfo for its item; on errors with status -3 or -1 it
 * records the redirect URL in lastBadHtml.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	final Audio331237 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio331237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final StreamInfo streamInfo) {
		Audio331237.showTrackInfo(activity, item, streamInfo);
	}

	@Override
	public final void onError(final String downloadRedirectUrl, final int status) {
		// Only these two statuses record the URL
		if ((status == -3) || (status == -1)) {
			activity.lastBadHtml = downloadRedirectUrl;
		}
	}
}
