package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_22cc5e9560$17
  implements TrackInfoCallback
{
  final Audioplayer_1588467389_22cc5e9560 outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560$17(Audioplayer_1588467389_22cc5e9560 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed before the info fields are filled and dialog 2 is shown, so dialog 2
    // reads the new values.
    this.outer.removeDialog(3);
    Audioplayer_1588467389_22cc5e9560.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, even when track info is present.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer_1588467389_22cc5e9560.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audioplayer_1588467389_22cc5e9560.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
