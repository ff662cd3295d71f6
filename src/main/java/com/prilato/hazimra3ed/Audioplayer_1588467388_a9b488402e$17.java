package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e$17 implements TrackInfoCallback {
	final /* synthetic */ Audioplayer_1588467388_a9b488402e this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audioplayer_1588467388_a9b488402e$17(Audioplayer_1588467388_a9b488402e activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.disableControls();
		// Title and path always come from the audio item, not from trackInfo.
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
		this.this$0.infoPath = this.val$audioItem.path;
		this.this$0.displayMetadata();
		// Marked loaded before the views are shown and dialog 2 opens.
		this.this$0.trackInfoLoaded = true;
		this.this$0.showAll();
		this.this$0.showDialog(2);
	}
}
