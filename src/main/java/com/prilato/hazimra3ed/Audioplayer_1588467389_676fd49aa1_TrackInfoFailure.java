/*
 * Runnable for a failed track info lookup: it shows the unable_to_get_track_info message as a long
 * toast and changes none of the activity's info fields or infoAvailable.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

final class Audioplayer_1588467389_676fd49aa1_TrackInfoFailure implements Runnable
{
	final AudioplayerActivity      outer;
	
	Audioplayer_1588467389_676fd49aa1_TrackInfoFailure(AudioplayerActivity outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first so it is not left open behind the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
