/*
 * Runnable that opens dialog 2 for one AudioItem without a metadata lookup. It removes dialog 3,
 * resets the info view, writes the activity's shared info fields from the item, runs fillInfoView
 * and sets infoAvailable just before showDialog(2).
 */
package com.prilato.hazimra3ed;

/**
 * Shows the track info dialog with only the title and location. Artist, album, year and comment are
 * blank.
 */
final class Audioplayer_1588467390_6ec6f6a7fe_PlainTrackInfo
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe_PlainTrackInfo(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.resetInfoView(this.outer);
    // Here removeInfoDialog runs before the fields are set, whereas onTrackInfo runs it after
    // fillInfoView.
    AudioplayerActivity.removeInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoYear = "";
    this.outer.infoAlbum = "";
    this.outer.infoArtist = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    // Runs after all six fields are set, so it sees this item's values.
    AudioplayerActivity.fillInfoView(this.outer);
    this.outer.infoAvailable = true;
    this.outer.showDialog(2);
  }
}
