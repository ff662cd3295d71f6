package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast, and no info dialog follows.
 */
final class AudioplayerActivity$19 implements Runnable
{
	final AudioplayerActivity this$0;

	AudioplayerActivity$19(AudioplayerActivity source)
	{
		this$0 = source;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
