/*
 * Passes download results from ShoutcastInfoLoader to Audio331451 for one AudioItem.
 */
package com.mivorio.dev704580.app802972;

final class AudioItemDownloadListener implements ShoutcastInfoLoader.DownloadListener {

	final Audio331451 activity;
	final AudioItem item;
	
	AudioItemDownloadListener(Audio331451 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		Audio331451.onDownloadComplete(this.activity, item, result);
	}

	@Override
	public final void onError(String message, int threadId) {
		// Only thread ids -3 and -1 store the message in streamError; errors from other ids are
		// dropped.
		if (threadId==-3 || threadId==-1) {
			activity.streamError = message;
		}
	}
}
