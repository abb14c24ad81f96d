/*
 * Passes stream-info results for one AudioItem back to its Audio331167: loaded info goes to
 * Audio331167.access$2900 with the item, and status messages are stored in statusMessage for two
 * codes only.
 */
package com.mivorio.dev704580.app802972;

final class Audio331167$16 implements ShoutcastInfoLoader.DownloadListener {
    final Audio331167 audio;
    final AudioItem item;

    Audio331167$16(Audio331167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StreamInfo info) {
        Audio331167.access$2900(audio, item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages of status codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            audio.statusMessage = message;
        }
    }
}
