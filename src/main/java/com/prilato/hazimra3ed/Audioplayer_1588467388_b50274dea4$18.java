package com.prilato.hazimra3ed;

/**
 * Fallback without metadata: shows the item title and path, with artist, album, genre and subtitle
 * blank.
 */
final class Audioplayer_1588467388_b50274dea4$18 implements Runnable
{
	final Audioplayer_1588467388_b50274dea4 outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4$18( Audioplayer_1588467388_b50274dea4 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3: loading; dialog 2: track info.
		this.outer.removeDialog( 3 );
		Audioplayer_1588467388_b50274dea4.clearTrackInfo( this.outer );
		Audioplayer_1588467388_b50274dea4.resetPlayer( this.outer );
		this.outer.itemTitle = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.subtitle = "";
		this.outer.itemPath = this.item.path;

		// Update UI with track info.
		Audioplayer_1588467388_b50274dea4.refreshTrackViews( this.outer );

		this.outer.infoLoaded = true;
		this.outer.showDialog( 2 );
	}
}
