package com.prilato.hazimra3ed;

/**
 * Download listener for the AudioItem captured at construction. onLoaded passes the result and
 * that item to the outer class.
 */
final class Audioplayer_1588467388_13543307b4$16 implements com.prilato.hazimra3ed.Downloader.LoadListener {
	@Override
	public void onLoaded(final com.prilato.hazimra3ed.PlaylistResult result) {
		com.prilato.hazimra3ed.AudioplayerActivity.access$3300(this$0, item, result);
	}

	@Override
	public void onError(final String string, final int n) {
		// Only codes -1 and -3 store the message in failedFilename; all other codes are ignored.
		switch (n) {
		case -1:
			case -3: {
				this$0.failedFilename = string;
				break;
			}
		}
	}

	Audioplayer_1588467388_13543307b4$16(final AudioplayerActivity this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

}
