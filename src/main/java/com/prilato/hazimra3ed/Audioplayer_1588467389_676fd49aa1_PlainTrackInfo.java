/*
 * Runnable that fills the activity's shared info fields from one AudioItem alone and opens dialog
 * 2. removeInfoDialog runs right after resetInfoView and before any field is set, and
 * infoAvailable is raised after fillInfoView.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_676fd49aa1_PlainTrackInfo implements Runnable
{
	final AudioplayerActivity      outer;
	final AudioItem item;
	
	Audioplayer_1588467389_676fd49aa1_PlainTrackInfo(AudioplayerActivity outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same display as a failed lookup: only title and location come from the item, the other
		// fields stay blank.
		outer.removeDialog(3);
		AudioplayerActivity.resetInfoView(outer);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		AudioplayerActivity.fillInfoView(outer);
		outer.infoAvailable = true;
		outer.showDialog(2);
	}
}
