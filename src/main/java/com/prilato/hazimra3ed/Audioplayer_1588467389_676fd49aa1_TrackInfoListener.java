/*
 * Callback for a metadata lookup of one AudioItem that writes every info field of the activity.
 * Title and location come from the item and artist, album and year from the TrackInfo; then it
 * fills the view and opens dialog 2.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1_TrackInfoListener implements TrackInfoCallback
{
	final AudioplayerActivity      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1_TrackInfoListener(AudioplayerActivity outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Removes dialog 3 before dialog 2 is shown.
		outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(outer);
		outer.infoTitle = item.title;
		if (result != null)
		{
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		}
		else
		{
			// Blanked so values from an earlier track do not linger when no info came back.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// The comment is cleared even when a TrackInfo is present.
		outer.infoComment = "";
		outer.infoLocation = item.location;
		// Every field is set before it is applied and the dialog is prepared and shown.
		AudioplayerActivity.fillInfoView(outer);
		outer.infoAvailable = true;
		AudioplayerActivity.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
