/*
 * Runnable that writes the activity's shared info fields from one AudioItem and opens dialog 2.
 * Dialog 3 is removed and the info view reset first; then fillInfoView runs on the finished
 * fields, and infoAvailable is raised just before showDialog(2).
 */
package com.prilato.hazimra3ed;

/**
 * Shows dialog 2 with only the item's title and location. No metadata is fetched, so artist,
 * album, year and comment are blank.
 */
final class Audioplayer_1588467389_a9437be3f7_PlainTrackInfo
    implements Runnable
{

    /**
     * Keeps only the references; item.title and item.location are read when run executes, not
     * here.
     */
    Audioplayer_1588467389_a9437be3f7_PlainTrackInfo(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.resetInfoView(outer);
        // removeInfoDialog runs here before the track fields are filled in.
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
