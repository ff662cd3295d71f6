package com.prilato.hazimra3ed;

/**
 * Metadata callback that removes dialog 3, fills the outer player's track fields from the item and
 * the fetched info, then shows dialog 2.
 */
final class Audioplayer_1588467389_a9437be3f7$17
    implements TrackInfoCallback
{
    Audioplayer_1588467389_a9437be3f7$17(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    final AudioplayerActivity outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result blanks artist, album and year, so fields from the previous track are
        // never shown.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.location;
        AudioplayerActivity.access$5100(outer);
        // Here the ready flag is set before access$5500 runs, whereas $18
        // prepares first.
        outer.infoAvailable = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
