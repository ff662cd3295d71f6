package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1$18 implements Runnable
{
	final Audioplayer_1588467389_676fd49aa1      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1$18(Audioplayer_1588467389_676fd49aa1 p0, AudioItem p1)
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
		outer.resetTrackInfoView();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoLocation = item.location;
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
