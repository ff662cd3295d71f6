package com.prilato.hazimra3ed;

/**
 * Fallback that shows the info dialog with only the item's title and location. Every other field is
 * cleared.
 */
final class Audioplayer_1588467389_22cc5e9560$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560$18(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    AudioplayerActivity.access$5300(this.outer);
    AudioplayerActivity.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    AudioplayerActivity.access$5100(this.outer);
    this.outer.infoAvailable = true;
    // All fields are set before dialog 2 is shown so that it reads current values.
    this.outer.showDialog(2);
  }
}
