package com.prilato.hazimra3ed;

final class Audioplayer_1588467390_6ec6f6a7fe$17
  implements TrackInfoCallback
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe$17(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of keeping
    // values from an earlier track.
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // The comment is always cleared, and the location always comes from the item rather than the track
    // info.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.item.location;
    AudioplayerActivity.access$5100(this.this$0);
    // Set only after every field is filled, just before dialog 2 is shown.
    this.this$0.infoAvailable = true;
    AudioplayerActivity.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
