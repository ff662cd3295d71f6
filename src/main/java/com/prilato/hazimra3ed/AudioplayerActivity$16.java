package com.prilato.hazimra3ed;

/**
 * Forwards the download result together with the audio item captured at creation.
 */
final class AudioplayerActivity$16 implements Downloader.LoadListener
{
	final AudioplayerActivity this$0;
	final AudioItem val$audioItem;

	AudioplayerActivity$16(AudioplayerActivity outer, AudioItem val$audioItem)
	{
		this$0 = outer;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onLoaded(PlaylistResult result)
	{
		AudioplayerActivity.access$3300(this.this$0, this.val$audioItem, result);
	}

	@Override
	public final void onError(String filename, int error)
	{
		// Remember the filename only for error codes -3 and -1
		if (error==-3 || error==-1)
		{
			// Other error codes leave failedFilename unchanged.
			this$0.failedFilename = filename;
		}
	}
}
