package com.prilato.hazimra3ed;

final class Audioplayer_1588467389_22cc5e9560$17
  implements TrackInfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560$17(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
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
    AudioplayerActivity.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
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
    AudioplayerActivity.access$5100(this.outer);
    this.outer.infoAvailable = true;
    AudioplayerActivity.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
