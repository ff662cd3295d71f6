/*
 * Runnable for a failed metadata lookup. It neither writes the activity's info fields nor sets
 * infoAvailable, so dialog 2 is not opened from here.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1588467389_a9437be3f7_TrackInfoFailure
    implements Runnable
{

    Audioplayer_1588467389_a9437be3f7_TrackInfoFailure(AudioplayerActivity outer)
    {
        this.outer = outer;
    }
    final AudioplayerActivity outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
