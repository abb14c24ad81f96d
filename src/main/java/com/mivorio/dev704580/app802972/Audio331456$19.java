package com.mivorio.dev704580.app802972;

import android.widget.Toast;

final class Audio331456$19
    implements Runnable
{

    final Audio331456 this$0;

    Audio331456$19(Audio331456 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 matches Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
