/*
 * Every info field of the activity is overwritten in this call, with the comment always blank and
 * the location always taken from the item. All of this happens before fillInfoView,
 * removeInfoDialog and showDialog(2) run.
 */
package com.prilato.hazimra3ed;

/**
 * Metadata callback that removes dialog 3, fills the outer player's track fields from the item and
 * the fetched info, then shows dialog 2.
 */
final class Audioplayer_1588467389_a9437be3f7_TrackInfoListener
    implements TrackInfoCallback
{
    Audioplayer_1588467389_a9437be3f7_TrackInfoListener(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    final AudioplayerActivity outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removed first, so dialog 3 is gone before dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.resetInfoView(outer);
        outer.infoTitle = item.title;
        // A null result blanks artist, album and year, so fields from the previous track are
        // never shown.
        if(trackInfo != null)
        {
            // Copied as they are, so a non-null TrackInfo with a null artist, album or year passes
            // that null on.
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
        AudioplayerActivity.fillInfoView(outer);
        // Here the ready flag is set before removeInfoDialog runs, whereas PlainTrackInfo
        // prepares first.
        outer.infoAvailable = true;
        AudioplayerActivity.removeInfoDialog(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
