package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1$17 implements TrackInfoCallback
{
	final Audioplayer_1588467389_676fd49aa1      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1$17(Audioplayer_1588467389_676fd49aa1 p0, AudioItem p1)
	{
		outer = p0;
		item = p1;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Removes dialog 3 before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfoView();
		outer.infoTitle = item.title;
		if (result != null)
		{
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		}
		else
		{
			// Blanked so values from an earlier track do not linger when no info came back.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoNotes = "";
		outer.infoLocation = item.location;
		// Every field is set before it is applied and the dialog is prepared and shown.
		outer.applyTrackInfo();
		outer.trackInfoShown = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
