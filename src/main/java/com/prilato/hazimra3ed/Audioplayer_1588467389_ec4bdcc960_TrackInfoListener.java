/*
 * Callback that takes the TrackInfo for one AudioItem and shows it in dialog 2. It overwrites
 * every info field of the activity, calls fillInfoView, sets infoAvailable, calls removeInfoDialog
 * and then showDialog(2).
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_ec4bdcc960_TrackInfoListener implements TrackInfoCallback
{
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1588467389_ec4bdcc960_TrackInfoListener(AudioplayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Removes dialog 3 from the managed dialogs, dismissing it if shown, before dialog 2
		// opens.
		audioplayer.removeDialog(3);
		AudioplayerActivity.resetInfoView(audioplayer);
		audioplayer.infoTitle = item.title;
		// Without metadata the tag fields are blanked, so no values from an earlier item remain in
		// dialog 2.
		if (info != null) {
			// Copied unchanged, so null fields in a non-null TrackInfo stay null.
			audioplayer.infoArtist = info.artist;
			audioplayer.infoAlbum = info.album;
			audioplayer.infoYear = info.year;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}

		// The comment is blanked whatever TrackInfo holds, and the location always comes from the
		// item.
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		AudioplayerActivity.fillInfoView(audioplayer);
		audioplayer.infoAvailable = true;
		AudioplayerActivity.removeInfoDialog(audioplayer);
		// Shown last, after every info field has been assigned.
		audioplayer.showDialog(2);
	}
}
