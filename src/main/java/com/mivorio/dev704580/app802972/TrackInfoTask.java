package com.mivorio.dev704580.app802972;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so that a screen can hold whichever one runs and cancel
 * it when its "getting track info" dialog is cancelled. Each task is created with its callback,
 * executed once and delivers its result on the main thread; a cancelled task delivers nothing.
 * <ul>
 * <li>{@link StreamInfoTask}, executed with a live stream's URI, reads the stream server's status
 * page and calls {@link StreamInfoTask.DownloadListener}: {@code onError(String uri, int code)}
 * when the page could not be had, then {@code onStreamInfo(StreamInfo)} (the empty instance when
 * there is no status).</li>
 * <li>{@link AssetInfoTask}, executed with a bundled track's AssetFileDescriptor, and
 * {@link LocalInfoTask}, executed with a track's address, read its tags and call
 * {@link TrackInfoListener}: {@code onTrackInfo(TrackInfo)}.</li>
 * </ul>
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
