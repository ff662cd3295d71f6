/*
 * Callback that turns the result of a metadata lookup for one AudioItem into dialog 2. It
 * overwrites every info field of the activity, so nothing from a previous track survives, then
 * fills the view, sets infoAvailable, calls removeInfoDialog and shows the dialog.
 */
package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_22cc5e9560_TrackInfoListener
  implements TrackInfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560_TrackInfoListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before the info fields are filled and dialog 2 is shown, so dialog 2
    // reads the new values.
    this.outer.removeDialog(3);
    AudioplayerActivity.resetInfoView(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null TrackInfo is not an error here: dialog 2 still opens, with artist, album and year
    // empty.
    if (trackInfo != null)
    {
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
    // The comment is always cleared, even when track info is present.
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    AudioplayerActivity.fillInfoView(this.outer);
    this.outer.infoAvailable = true;
    AudioplayerActivity.removeInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
