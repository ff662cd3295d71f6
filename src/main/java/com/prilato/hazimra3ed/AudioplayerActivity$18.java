package com.prilato.hazimra3ed;

/**
 * Used when no track info is available: only title and location are kept, and the other fields are
 * cleared.
 */
final class AudioplayerActivity$18 implements Runnable
{
	final AudioplayerActivity this$0;
	final AudioItem val$audioItem;

	AudioplayerActivity$18(AudioplayerActivity source, AudioItem val$audioItem)
	{
		this$0 = source;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		AudioplayerActivity.access$5300(this$0);

		// Unlike AudioplayerActivity$17, this call runs before the info fields are filled.
		AudioplayerActivity.access$5500(this$0);
		this$0.infoTitle = this.val$audioItem.title;
		// No track info available: show empty fields
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = this.val$audioItem.location;

		AudioplayerActivity.access$5100(this$0);

		this$0.infoAvailable = true;
		this$0.showDialog(2);
	}
}
