package com.prilato.hazimra3ed;

/**
 * Shows dialog 2 with only the item's title and description. No metadata is fetched, so artist,
 * album, genre and subtitle are blank.
 */
final class ShowTrackInfoTask
    implements Runnable
{

    ShowTrackInfoTask(Audioplayer_1588467389_a9437be3f7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    final Audioplayer_1588467389_a9437be3f7 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1588467389_a9437be3f7.resetTrackInfo(outer);
        // prepareInfoDialog runs here before the track fields are filled in.
        Audioplayer_1588467389_a9437be3f7.prepareInfoDialog(outer);
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.subtitle = "";
        outer.description = item.description;
        Audioplayer_1588467389_a9437be3f7.updateTrackViews(outer);
        outer.infoDialogReady = true;
        outer.showDialog(2);
    }
}
