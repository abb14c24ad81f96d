/*
 * Hands stream info for one item back to its owner and, on some download errors, keeps the
 * returned HTML on the owner.
 */
package com.mivorio.dev704580.app802972;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener
{
	final Audio329000 owner;
	final AudioItem item;

	TrackDownloadListener(Audio329000 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
		return;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Audio329000.access$2900(this.owner, this.item, info);
		return;
	}

	@Override
	public final void onDownloadError(String html, int errorCode)
	{
		// Only codes -3 and -1 fall through to store the HTML; any other error code returns at
		// once.
		if (errorCode != -3) if (errorCode != -1) return;
		this.owner.lastBadHtml = html;
		return;
	}

}
