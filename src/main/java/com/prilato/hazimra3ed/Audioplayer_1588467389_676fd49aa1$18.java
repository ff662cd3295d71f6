package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1$18 implements Runnable
{
	final AudioplayerActivity      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1$18(AudioplayerActivity p0, AudioItem p1)
	{
		outer = p0;
		item = p1;
	}
	
	@Override
	public final void run()
	{
		// Same display as a failed lookup: only title and location come from the item, the other
		// fields stay blank.
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		AudioplayerActivity.access$5100(outer);
		outer.infoAvailable = true;
		outer.showDialog(2);
	}
}
