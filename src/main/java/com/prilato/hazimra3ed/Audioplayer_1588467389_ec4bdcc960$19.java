package com.prilato.hazimra3ed;

import android.widget.Toast;

final class Audioplayer_1588467389_ec4bdcc960$19 implements Runnable
{
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960$19(AudioplayerActivity audioplayer)
	{
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first so it does not stay over the
		// message.
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
