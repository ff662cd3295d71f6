/*
 * Runnable that opens dialog 2 for one AudioItem from the item alone. Dialog 3 is removed, the
 * info view reset and removeInfoDialog called; then the activity's info fields are written,
 * fillInfoView runs and infoAvailable is set.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_ec4bdcc960_PlainTrackInfo implements Runnable
{
	final AudioItem item;
	/**
	 * The activity whose dialogs and info fields run changes.
	 */
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960_PlainTrackInfo(AudioplayerActivity audioplayer, AudioItem item)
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
		AudioplayerActivity.resetInfoView(audioplayer);
		AudioplayerActivity.removeInfoDialog(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		AudioplayerActivity.fillInfoView(audioplayer);
		audioplayer.infoAvailable = true;
		audioplayer.showDialog(2);
	}
}
