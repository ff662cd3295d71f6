package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e$18 implements Runnable {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$18(AudioplayerActivity activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this.this$0);
		AudioplayerActivity.access$5500(this.this$0);
		this.this$0.infoTitle = this.val$audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$audioItem.location;
		AudioplayerActivity.access$5100(this.this$0);
		// Set before dialog 2 is shown.
		this.this$0.infoAvailable = true;
		this.this$0.showDialog(2);
	}
}
