package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1$16 implements Downloader.LoadListener
{
	final Audioplayer_1588467389_676fd49aa1      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1$16(Audioplayer_1588467389_676fd49aa1 p0, AudioItem p1)
	{
		outer = p0;
		item = p1;
	}
	
	@Override
	public final void onLoaded(PlaylistResult result)
	{
		// Passes the result on together with the item that was requested.
		outer.onPlaylistResult(item, result);
	}
	
	@Override
	public final void onError(String parseResult, int errorStatus)
	{
		// Only statuses -1 and -3 record the message in loadError; other codes are ignored.
		switch (errorStatus)
		{
			case -1 :
			{
				outer.loadError = parseResult;
				break;
			}
			
			case -3 :
			{
				outer.loadError = parseResult;
				break;
			}
		}
	}
}
