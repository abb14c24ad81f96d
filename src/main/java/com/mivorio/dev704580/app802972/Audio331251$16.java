/*
 * Relays download callbacks to Audio331251: stream info goes to displayStreamInfo, and the html
 * from a -3 or -1 result is kept in lastBadHtml.
 */
package com.mivorio.dev704580.app802972;

final class Audio331251$16 implements StreamInfoDownloader.DownloadListener {
	final Audio331251 audio;
	final AudioItem item;

	Audio331251$16(Audio331251 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.displayStreamInfo(item, streamInfo);
	}
	@Override
	public final void onDownloadResult(String html, int resultCode) {
		// Any other result code leaves lastBadHtml holding its previous value.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
