/*
 * Callback for the metadata lookup of one AudioItem. It removes dialog 3, resets the info view and
 * overwrites every info field of the activity from the item and the TrackInfo, then runs
 * fillInfoView, sets infoAvailable, calls removeInfoDialog and opens dialog 2.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467390_6ec6f6a7fe_TrackInfoListener
  implements TrackInfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe_TrackInfoListener(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.resetInfoView(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of keeping
    // values from an earlier track.
    if (trackInfo != null)
    {
      // Copied as they are, so a null artist, album or year inside a non-null TrackInfo stays
      // null.
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoYear = trackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // The comment is always cleared, and the location always comes from the item rather than the track
    // info.
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    AudioplayerActivity.fillInfoView(this.outer);
    // Set only after every field is filled, just before dialog 2 is shown.
    this.outer.infoAvailable = true;
    AudioplayerActivity.removeInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
