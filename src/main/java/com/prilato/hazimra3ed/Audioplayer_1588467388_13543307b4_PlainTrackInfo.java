/*
 * Runnable that swaps dialog 3 for dialog 2 for an item with no fetched metadata: it copies the
 * item's title and location into the activity's shared info fields, blanks the rest and fills the
 * view.
 */
package com.prilato.hazimra3ed;

/**
 * Same fields as the null-TrackInfo path of the TrackInfoListener. Here removeInfoDialog is
 * called before the fields are filled, not after.
 */
final class Audioplayer_1588467388_13543307b4_PlainTrackInfo implements Runnable {
	@Override
	public void run() {
		outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(outer);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		AudioplayerActivity.fillInfoView(outer);
		// infoAvailable is raised only after fillInfoView has run, just before dialog 2 opens.
		outer.infoAvailable = true;
		outer.showDialog(2);
	}

	Audioplayer_1588467388_13543307b4_PlainTrackInfo(final AudioplayerActivity outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

}
