/*
 * Runnable that tells the user a track info lookup failed; none of the activity's info fields or
 * infoAvailable change, so whatever an earlier lookup stored stays.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audioplayer_1588467388_13543307b4_TrackInfoFailure implements Runnable {
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1588467388_13543307b4_TrackInfoFailure(final AudioplayerActivity outer) {
		this.outer = outer;
	}

	final AudioplayerActivity outer;

}
