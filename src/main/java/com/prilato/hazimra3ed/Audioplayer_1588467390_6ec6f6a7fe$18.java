package com.prilato.hazimra3ed;

/**
 * Shows the track info dialog with only the title and location. Artist, album, year and comment are
 * blank.
 */
final class Audioplayer_1588467390_6ec6f6a7fe$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe$18(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this.this$0);
    // Here access$5500 runs before the fields are set, whereas onTrackInfo runs it after
    // access$5100.
    AudioplayerActivity.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    AudioplayerActivity localAudioPlayer = this.this$0;
    this.this$0.infoYear = "";
    localAudioPlayer.infoAlbum = "";
    localAudioPlayer.infoArtist = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.item.location;
    AudioplayerActivity.access$5100(this.this$0);
    this.this$0.infoAvailable = true;
    this.this$0.showDialog(2);
  }
}
