/*
 * Listener that hands fetched stream info for one audio item to the activity's showTrackInfo, and
 * on an error keeps the returned HTML on the activity.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener
{

	final Audio331247 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio331247 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Only statuses -3 and -1 store the HTML; other errors leave lastBadHtml unchanged.
		if (status == -3 || status == -1)
			activity.lastBadHtml = html;
	}
}
