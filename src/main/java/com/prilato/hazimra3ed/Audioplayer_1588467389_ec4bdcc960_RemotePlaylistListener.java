/*
 * Downloader posts onError and then onLoaded to the main looper: onError with -1 after an
 * IOException or -3 when no entry was read, and onLoaded every time, passing the result on with
 * the item.
 */
package com.prilato.hazimra3ed;

/**
 * Load listener bound to one AudioItem, so the result is matched to the item that asked for it.
 */
final class Audioplayer_1588467389_ec4bdcc960_RemotePlaylistListener implements Downloader.LoadListener
{
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960_RemotePlaylistListener(AudioplayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistResult result)
	{
		AudioplayerActivity.playRemotePlaylist(audioplayer, item, result);
	}

	/**
	 * For any other code failedFilename keeps whatever it held before.
	 */
	@Override
	public final void onError(String filename, int error)
	{
		// the filename is kept only for error codes -3 and -1
		if (error == -3 || error == -1) {
			audioplayer.failedFilename = filename;
		}
	}
}
