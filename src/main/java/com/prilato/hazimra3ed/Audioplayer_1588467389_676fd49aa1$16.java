package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1$16 implements Downloader.LoadListener
{
	final AudioplayerActivity      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1$16(AudioplayerActivity p0, AudioItem p1)
	{
		outer = p0;
		item = p1;
	}
	
	@Override
	public final void onLoaded(PlaylistResult result)
	{
		// Passes the result on together with the item that was requested.
		AudioplayerActivity.access$3300(outer, item, result);
	}
	
	@Override
	public final void onError(String parseResult, int errorStatus)
	{
		// Only statuses -1 and -3 record the message in failedFilename; other codes are ignored.
		switch (errorStatus)
		{
			case -1 :
			{
				outer.failedFilename = parseResult;
				break;
			}
			
			case -3 :
			{
				outer.failedFilename = parseResult;
				break;
			}
		}
	}
}
