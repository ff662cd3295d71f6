package com.prilato.hazimra3ed;

/**
 * Passes a playlist result back to the activity together with the audio item captured at creation.
 */
final class Audioplayer_1588467388_a9b488402e$16 implements Downloader.LoadListener {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$16(AudioplayerActivity activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(PlaylistResult playlistResult) {
		AudioplayerActivity.access$3300(this.this$0, this.val$audioItem, playlistResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 store the message; other codes are ignored.
		if (code == -3 || code == -1) {
			this.this$0.failedFilename = message;
		}
	}
}
