package com.prilato.hazimra3ed;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audioplayer_1588467388_13543307b4$19 implements Runnable {
	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}

	Audioplayer_1588467388_13543307b4$19(final AudioplayerActivity this$0) {
		super();
		this.this$0 = this$0;
	}

	final AudioplayerActivity this$0;

}
