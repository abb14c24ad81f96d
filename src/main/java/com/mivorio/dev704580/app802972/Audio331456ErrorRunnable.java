/*
 * Posted when a lookup cannot run: it removes dialog 3, so the next request builds a new one, and
 * reports the failure in a toast.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331456ErrorRunnable
    implements Runnable
{

    final Audio331456 audio;

    Audio331456ErrorRunnable(Audio331456 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
