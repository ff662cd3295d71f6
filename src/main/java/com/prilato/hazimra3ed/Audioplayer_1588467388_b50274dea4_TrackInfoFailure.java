/*
 * Runnable for a failed track info lookup. It leaves the activity's info fields and infoAvailable
 * untouched, so values from an earlier lookup stay in place.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Failure path: closes the loading dialog and shows a toast. Dialog 2 is not opened.
 */
final class Audioplayer_1588467388_b50274dea4_TrackInfoFailure implements Runnable
{
	final AudioplayerActivity outer;

	Audioplayer_1588467388_b50274dea4_TrackInfoFailure( AudioplayerActivity outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Close the loading dialog.
		this.outer.removeDialog( 3 );
		Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
