/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331466$19
    implements Runnable
{

    final Audio331466 owner;

    Audio331466$19(Audio331466 audio331466)
    {
        owner = audio331466;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
