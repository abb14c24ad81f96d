/*
 * Receives the stream info result for one AudioItem: success passes the item and info to
 * Audio331244.access$2900, and some errors store their message in lastStreamError.
 */
package com.mivorio.dev704580.app802972;

final class Audio331244$16 implements StreamInfoTask.DownloadListener {

	final Audio331244 outer;
	final AudioItem item;


	Audio331244$16(final Audio331244 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {

		Audio331244.access$2900(outer, item, streamInfo);

	}

	@Override
	public final void onStreamInfoError(final String message, final int downloadStatus) {

		// Only download status -3 or -1 records the message; any other error is dropped.
		if (downloadStatus != -3
			&& downloadStatus != -1)
			return;

		outer.lastStreamError = message;

	}

}
