package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_ec4bdcc960$18 implements Runnable
{
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960$18(AudioplayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Path with no track info: only title and location come from the item, every tag field is
	 * blank.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		AudioplayerActivity.access$5300(audioplayer);
		AudioplayerActivity.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		AudioplayerActivity.access$5100(audioplayer);
		audioplayer.infoAvailable = true;
		audioplayer.showDialog(2);
	}
}
