package com.prilato.hazimra3ed;

import android.widget.Toast;

final class Audioplayer_1588467388_a9b488402e$19 implements Runnable {
	final AudioplayerActivity this$0;

	Audioplayer_1588467388_a9b488402e$19(AudioplayerActivity activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
