package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_ec4bdcc960$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1588467389_ec4bdcc960 audioplayer;

	Audioplayer_1588467389_ec4bdcc960$17(Audioplayer_1588467389_ec4bdcc960 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(TrackInfo info)
	{
		// Removes dialog 3 from the managed dialogs, dismissing it if shown, before dialog 2
		// opens.
		audioplayer.removeDialog(3);
		Audioplayer_1588467389_ec4bdcc960.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		// Without metadata the tag fields are blanked, so no values from an earlier item remain in
		// dialog 2.
		if (info != null) {
			audioplayer.infoArtist = info.artist;
			audioplayer.infoAlbum = info.album;
			audioplayer.infoGenre = info.genre;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoGenre = "";
		}

		audioplayer.infoDetails = "";
		audioplayer.infoLocation = item.location;
		Audioplayer_1588467389_ec4bdcc960.access$5100(audioplayer);
		audioplayer.infoDialogShown = true;
		Audioplayer_1588467389_ec4bdcc960.access$5500(audioplayer);
		// Shown last, after every info field has been assigned.
		audioplayer.showDialog(2);
	}
}
