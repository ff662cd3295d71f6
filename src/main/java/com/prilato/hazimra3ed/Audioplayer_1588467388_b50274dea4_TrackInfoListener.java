/*
 * Callback that ends a metadata lookup for one AudioItem by filling the activity's shared info
 * fields and showing dialog 2. Title and location come from the item, artist, album and year from
 * the TrackInfo, and the comment is always blank.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467388_b50274dea4_TrackInfoListener implements TrackInfoCallback
{
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4_TrackInfoListener( AudioplayerActivity outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Dialog 3: loading; dialog 2: track info.
		this.outer.removeDialog( 3 );
		AudioplayerActivity.resetInfoView( this.outer );
		this.outer.infoTitle = this.item.title;
		if ( info != null )
		{
			// Values are copied from TrackInfo as they are, so a non-null TrackInfo with null
			// fields passes those nulls on.
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		}
		else
		{
			// Null info leaves the fields as empty strings, never null.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;

		// Update UI with track info.
		AudioplayerActivity.fillInfoView( this.outer );

		this.outer.infoAvailable = true;
		// The dialog is prepared after infoAvailable is set. The Runnable fallback prepares it before
		// filling in the fields.
		AudioplayerActivity.removeInfoDialog( this.outer );

		this.outer.showDialog( 2 );
	}
}
