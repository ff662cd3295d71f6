/*
 * Runnable that opens dialog 2 for an item whose metadata is not fetched. Dialog 3 is removed and
 * removeInfoDialog runs before any field is set; then title and location come from the item, and
 * artist, album, year and comment are blank.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e_PlainTrackInfo implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_a9b488402e_PlainTrackInfo(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(this.outer);
		AudioplayerActivity.removeInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		AudioplayerActivity.fillInfoView(this.outer);
		// Set before dialog 2 is shown.
		this.outer.infoAvailable = true;
		this.outer.showDialog(2);
	}
}
