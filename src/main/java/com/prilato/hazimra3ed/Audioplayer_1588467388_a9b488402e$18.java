package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e$18 implements Runnable {
	final /* synthetic */ Audioplayer_1588467388_a9b488402e this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$18(Audioplayer_1588467388_a9b488402e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.disableControls();
		this.this$0.showAll();
		this.this$0.infoTitle = this.val$audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$audioItem.path;
		this.this$0.displayMetadata();
		// Set before dialog 2 is shown.
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
