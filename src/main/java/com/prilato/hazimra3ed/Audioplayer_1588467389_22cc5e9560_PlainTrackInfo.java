/*
 * Runnable that opens dialog 2 for one AudioItem without any metadata lookup. It removes dialog 3,
 * resets the info view and calls removeInfoDialog before writing the activity's info fields, then
 * fills the view and sets infoAvailable.
 */
package com.prilato.hazimra3ed;

/**
 * Fallback that shows the info dialog with only the item's title and location. Every other field is
 * cleared.
 */
final class Audioplayer_1588467389_22cc5e9560_PlainTrackInfo
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560_PlainTrackInfo(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.resetInfoView(this.outer);
    AudioplayerActivity.removeInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    // fillInfoView runs after every field is assigned, so it sees this item's title and location.
    AudioplayerActivity.fillInfoView(this.outer);
    this.outer.infoAvailable = true;
    // All fields are set before dialog 2 is shown so that it reads current values.
    this.outer.showDialog(2);
  }
}
