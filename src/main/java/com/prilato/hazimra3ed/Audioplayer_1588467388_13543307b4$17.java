package com.prilato.hazimra3ed;

/**
 * Fills the outer class's info fields from the track info, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1588467388_13543307b4$17 implements TrackInfoCallback {
	@Override
	public void onTrackInfo(TrackInfo value) {
		this$0.removeDialog(3);
		AudioplayerActivity.access$5300(this$0);
		this$0.infoTitle = item.title;
		// With a null TrackInfo, artist, album and year become empty strings; the title and
		// location still come from item.
		if (value != null) {
			this$0.infoArtist = value.artist;
			this$0.infoAlbum = value.album;
			this$0.infoYear = value.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment is always cleared, whatever TrackInfo holds.
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		AudioplayerActivity.access$5100(this$0);
		this$0.infoAvailable = true;
		AudioplayerActivity.access$5500(this$0);
		this$0.showDialog(2);
		return;
	}

	Audioplayer_1588467388_13543307b4$17(final AudioplayerActivity this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	final AudioplayerActivity this$0;
	final AudioItem item;

}
