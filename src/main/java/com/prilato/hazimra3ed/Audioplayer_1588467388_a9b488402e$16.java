package com.prilato.hazimra3ed;

/**
 * Passes a playlist result back to the activity together with the audio item captured at creation.
 */
final class Audioplayer_1588467388_a9b488402e$16 implements PlaylistResultLoader.LoadListener {
	final /* synthetic */ Audioplayer_1588467388_a9b488402e this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$16(Audioplayer_1588467388_a9b488402e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult playlistResult) {
		this.this$0.listener(this.val$audioItem, playlistResult);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 store the message; other codes are ignored.
		if (code == -3 || code == -1) {
			this.this$0.errorMessage = message;
		}
	}
}
