package com.prilato.hazimra3ed;

/**
 * Shows the track info dialog with only the title and path. Artist, album, year and comment are
 * blank.
 */
final class Audioplayer_1588467390_6ec6f6a7fe$18
  implements Runnable
{
  final Audioplayer_1588467390_6ec6f6a7fe this$0;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe$18(Audioplayer_1588467390_6ec6f6a7fe paramAudioplayer, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1588467390_6ec6f6a7fe.access$5300(this.this$0);
    // Here access$5500 runs before the fields are set, whereas onTrackInfo runs it after
    // access$5100.
    Audioplayer_1588467390_6ec6f6a7fe.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    Audioplayer_1588467390_6ec6f6a7fe localAudioPlayer = this.this$0;
    this.this$0.trackInfoYear = "";
    localAudioPlayer.trackInfoAlbum = "";
    localAudioPlayer.trackInfoArtist = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoPath = this.item.path;
    Audioplayer_1588467390_6ec6f6a7fe.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
