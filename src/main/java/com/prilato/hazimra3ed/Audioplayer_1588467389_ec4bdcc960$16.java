package com.prilato.hazimra3ed;

/**
 * Load listener bound to one AudioItem, so the result is matched to the item that asked for it.
 */
final class Audioplayer_1588467389_ec4bdcc960$16 implements Downloader.LoadListener
{
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960$16(AudioplayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistResult result)
	{
		AudioplayerActivity.access$3300(audioplayer, item, result);
	}

	/**
	 * For any other code failedFilename keeps whatever it held before.
	 */
	@Override
	public final void onError(String message, int code)
	{
		// the message is kept only for error codes -3 and -1
		if (code == -3 || code == -1) {
			audioplayer.failedFilename = message;
		}
	}
}
