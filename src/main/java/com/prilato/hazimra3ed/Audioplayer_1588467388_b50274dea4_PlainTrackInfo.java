/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem. removeInfoDialog runs before the
 * fields are written, the info fields get the item's title and location with the tag fields blank,
 * and infoAvailable is set only after fillInfoView.
 */
package com.prilato.hazimra3ed;

/**
 * Fallback without metadata: shows the item title and location, with artist, album, year and comment
 * blank.
 */
final class Audioplayer_1588467388_b50274dea4_PlainTrackInfo implements Runnable
{
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4_PlainTrackInfo( AudioplayerActivity outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3: loading; dialog 2: track info.
		this.outer.removeDialog( 3 );
		AudioplayerActivity.resetInfoView( this.outer );
		AudioplayerActivity.removeInfoDialog( this.outer );
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;

		// Update UI with track info.
		AudioplayerActivity.fillInfoView( this.outer );

		// Raised after fillInfoView, so the flag becomes true only once fillInfoView has run for
		// this item.
		this.outer.infoAvailable = true;
		this.outer.showDialog( 2 );
	}
}
