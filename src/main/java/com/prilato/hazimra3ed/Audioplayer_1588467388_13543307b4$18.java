package com.prilato.hazimra3ed;

/**
 * Same fields as the null-TrackInfo path of $17. Here access$5500 is called before the fields are
 * filled, not after.
 */
final class Audioplayer_1588467388_13543307b4$18 implements Runnable {
	@Override
	public void run() {
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		AudioplayerActivity.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		AudioplayerActivity.access$5100(this$0);
		this$0.infoAvailable = true;
		this$0.showDialog(2);
		return;
	}

	Audioplayer_1588467388_13543307b4$18(final AudioplayerActivity this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

}
