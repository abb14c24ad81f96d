/*
 * Forwards stream info for its captured item to the screen and keeps some error messages in the
 * screen's lastBadHtml field.
 */
package com.mivorio.dev704580.app802972;

/**
 * Hands the stream info for one item to the outer screen, and keeps selected error messages.
 */
final class Audio330647StreamListener implements StreamInfoTask.DownloadListener {

	final Audio330647 outer;
	final AudioItem item;

	Audio330647StreamListener(final Audio330647 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) {
		// The item comes from construction, not from the callback, so the info is shown for the
		// track that was requested.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String message, final int messageCode) {
		// Only the messages with codes -3 and -1 are kept.
		if (messageCode == -3 || messageCode == -1) {
			// A later matching message overwrites an earlier one.
			outer.lastBadHtml = message;
		}
	}
}
