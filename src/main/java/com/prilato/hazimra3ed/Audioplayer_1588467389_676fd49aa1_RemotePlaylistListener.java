/*
 * Downloader.LoadListener bound to one AudioItem. Because Downloader calls onError before
 * onLoaded, a failed or empty fetch leaves its address in failedFilename before playRemotePlaylist
 * receives the empty result.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1_RemotePlaylistListener implements Downloader.LoadListener
{
	final AudioplayerActivity      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1_RemotePlaylistListener(AudioplayerActivity outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(PlaylistResult result)
	{
		// Passes the result on together with the item that was requested.
		AudioplayerActivity.playRemotePlaylist(outer, item, result);
	}
	
	@Override
	public final void onError(String filename, int error)
	{
		// Only statuses -1 and -3 record the filename in failedFilename; other codes are ignored.
		switch (error)
		{
			case -1 :
			{
				outer.failedFilename = filename;
				break;
			}
			
			// Does the same as case -1; Downloader sends -3 after a fetch that read no entries.
			case -3 :
			{
				outer.failedFilename = filename;
				break;
			}
		}
	}
}
