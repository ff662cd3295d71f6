package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_ec4bdcc960$18 implements Runnable
{
	final AudioItem item;
	final Audioplayer_1588467389_ec4bdcc960 audioplayer;

	Audioplayer_1588467389_ec4bdcc960$18(Audioplayer_1588467389_ec4bdcc960 audioplayer, AudioItem item)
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
		Audioplayer_1588467389_ec4bdcc960.access$5300(audioplayer);
		Audioplayer_1588467389_ec4bdcc960.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoGenre = "";
		audioplayer.infoDetails = "";
		audioplayer.infoLocation = item.location;
		Audioplayer_1588467389_ec4bdcc960.access$5100(audioplayer);
		audioplayer.infoDialogShown = true;
		audioplayer.showDialog(2);
	}
}
