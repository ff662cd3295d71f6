package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e$17 implements TrackInfoCallback {
	final /* synthetic */ AudioplayerActivity this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$17(AudioplayerActivity activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this.this$0);
		// Title and location always come from the audio item, not from trackInfo.
		this.this$0.infoTitle = this.val$audioItem.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$audioItem.location;
		AudioplayerActivity.access$5100(this.this$0);
		// Marked available before the dialog is prepared and dialog 2 opens.
		this.this$0.infoAvailable = true;
		AudioplayerActivity.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
