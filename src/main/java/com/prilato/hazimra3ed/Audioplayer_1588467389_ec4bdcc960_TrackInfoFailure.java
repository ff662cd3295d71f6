/*
 * Runnable for a failed track info lookup: a long toast with the unable_to_get_track_info string,
 * with the activity's info fields and infoAvailable left as they were.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

final class Audioplayer_1588467389_ec4bdcc960_TrackInfoFailure implements Runnable
{
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960_TrackInfoFailure(AudioplayerActivity audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// Dialog 3 is removed first so it does not stay over the message.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
