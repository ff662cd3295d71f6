/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, and the
 * activity's info fields and infoAvailable stay as they were.
 */
package com.prilato.hazimra3ed;

import android.widget.Toast;

final class Audioplayer_1588467388_a9b488402e_TrackInfoFailure implements Runnable {
	final AudioplayerActivity outer;

	Audioplayer_1588467388_a9b488402e_TrackInfoFailure(AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
