/*
 * Downloader.LoadListener for one AudioItem. Downloader posts both calls to the main looper:
 * onError comes first for code -1 (IOException) or -3 (no entries), then onLoaded in every case,
 * so the activity sees failedFilename before playRemotePlaylist runs.
 */
package com.prilato.hazimra3ed;

/**
 * Listener bound to one item. Results go to the outer handler, and errors can only set the outer
 * failedFilename.
 */
final class Audioplayer_1588467388_b50274dea4_RemotePlaylistListener implements Downloader.LoadListener
{
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_b50274dea4_RemotePlaylistListener( AudioplayerActivity outer, AudioItem item )
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded( PlaylistResult result )
	{
		AudioplayerActivity.playRemotePlaylist( this.outer, this.item, result );
	}

	@Override
	public final void onError( String filename, int error )
	{
		// Only codes -3 and -1 keep the filename.
		if ( error == -3 || error == -1 )
		{
			this.outer.failedFilename = filename;
		}
	}
}
