/*
 * TrackInfoCallback that turns a metadata lookup for one AudioItem into dialog 2. Title and
 * location always come from the item, and artist, album and year come from the TrackInfo when one
 * arrives. The activity's shared info fields are all written before fillInfoView and the dialog
 * calls read them.
 */
package com.prilato.hazimra3ed;

/**
 * Fills the outer class's info fields from the track info, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1588467388_13543307b4_TrackInfoListener implements TrackInfoCallback {
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(outer);
		outer.infoTitle = item.title;
		// With a null TrackInfo, artist, album and year become empty strings; the title and
		// location still come from item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// The comment is always cleared, whatever TrackInfo holds.
		outer.infoComment = "";
		outer.infoLocation = item.location;
		AudioplayerActivity.fillInfoView(outer);
		outer.infoAvailable = true;
		// removeInfoDialog runs after infoAvailable is set and right before showDialog(2).
		AudioplayerActivity.removeInfoDialog(outer);
		outer.showDialog(2);
	}

	Audioplayer_1588467388_13543307b4_TrackInfoListener(final AudioplayerActivity outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

}
