/*
 * Callback for a metadata lookup of one AudioItem. It removes dialog 3, resets the info view,
 * writes the activity's shared info fields from the item and the TrackInfo, fills the view, raises
 * infoAvailable and opens dialog 2.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_a9b488402e_TrackInfoListener implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_a9b488402e_TrackInfoListener(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(this.outer);
		// Title and location always come from the audio item, not from trackInfo.
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo still opens dialog 2; artist, album and year become empty strings
		// rather than null.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		AudioplayerActivity.fillInfoView(this.outer);
		// Marked available before the dialog is prepared and dialog 2 opens.
		this.outer.infoAvailable = true;
		AudioplayerActivity.removeInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
