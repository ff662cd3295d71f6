package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_b50274dea4$17 implements MetadataCallback
{
	final Audioplayer_1588467388_b50274dea4 outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4$17( Audioplayer_1588467388_b50274dea4 outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Dialog 3: loading; dialog 2: track info.
		this.outer.removeDialog( 3 );
		Audioplayer_1588467388_b50274dea4.clearTrackInfo( this.outer );
		this.outer.itemTitle = this.item.title;
		if ( info != null )
		{
			this.outer.artist = info.artist;
			this.outer.album = info.album;
			this.outer.genre = info.genre;
		}
		else
		{
			// Null info leaves the fields as empty strings, never null.
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		this.outer.subtitle = "";
		this.outer.itemPath = this.item.path;

		// Update UI with track info.
		Audioplayer_1588467388_b50274dea4.refreshTrackViews( this.outer );

		this.outer.infoLoaded = true;
		// The player is reset after infoLoaded is set. The Runnable fallback resets it before
		// filling in the fields.
		Audioplayer_1588467388_b50274dea4.resetPlayer( this.outer );

		this.outer.showDialog( 2 );
	}
}
