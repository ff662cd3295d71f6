package com.prilato.hazimra3ed;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
	final AudioplayerActivity this$0;
	final AudioItem val$audioItem;

	AudioplayerActivity$17(AudioplayerActivity source, AudioItem val$audioItem)
	{
		this$0 = source;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo mmi)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		this$0.infoTitle = this.val$audioItem.title;
		// Without track info the fields are shown empty
		if (mmi!=null)
		{
			this$0.infoArtist = mmi.artist;
			this$0.infoAlbum = mmi.album;
			this$0.infoYear = mmi.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment field is always cleared, whether or not track info arrived.
		this$0.infoComment = "";
		this$0.infoLocation = this.val$audioItem.location;

		AudioplayerActivity.access$5100(this$0);

		// Every info field and infoAvailable is set before showDialog(2) is called.
		this$0.infoAvailable = true;

		AudioplayerActivity.access$5500(this$0);

		this$0.showDialog(2);
	}
}
