package com.prilato.hazimra3ed;

/**
 * Listener bound to one item. Results go to the outer handler, and errors can only set the outer
 * error message.
 */
final class Audioplayer_1588467388_b50274dea4$16 implements Downloader.LoadListener
{
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4$16( AudioplayerActivity outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded( PlaylistResult result )
	{
		AudioplayerActivity.access$3300( this.outer, this.item, result );
	}

	@Override
	public final void onError( String message, int code )
	{
		// Only codes -3 and -1 keep the message.
		if ( code == -3 || code == -1 )
		{
			this.outer.failedFilename = message;
		}
	}
}
