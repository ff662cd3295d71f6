package com.prilato.hazimra3ed;

/**
 * Metadata callback that removes dialog 3, fills the outer player's track fields from the item and
 * the fetched info, then shows dialog 2.
 */
final class TrackInfoCallback
    implements MetadataCallback
{
    TrackInfoCallback(Audioplayer_1588467389_a9437be3f7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    final Audioplayer_1588467389_a9437be3f7 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1588467389_a9437be3f7.resetTrackInfo(outer);
        outer.title = item.title;
        // A null result blanks artist, album and genre, so fields from the previous track are
        // never shown.
        if(trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        outer.subtitle = "";
        outer.description = item.description;
        Audioplayer_1588467389_a9437be3f7.updateTrackViews(outer);
        // Here the ready flag is set before prepareInfoDialog runs, whereas ShowTrackInfoTask
        // prepares first.
        outer.infoDialogReady = true;
        Audioplayer_1588467389_a9437be3f7.prepareInfoDialog(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
