/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class ToastRunnable
	implements Runnable
{

	final Audio331247 activity;

	ToastRunnable(Audio331247 audio)
	{
		activity = audio;
	}

	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
