package com.prilato.hazimra3ed;

final class Audioplayer_1588467390_6ec6f6a7fe$17
  implements TrackInfoCallback
{
  final Audioplayer_1588467390_6ec6f6a7fe this$0;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe$17(Audioplayer_1588467390_6ec6f6a7fe paramAudioplayer, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1588467390_6ec6f6a7fe.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of keeping
    // values from an earlier track.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The comment is always cleared, and the path always comes from the item rather than the track
    // info.
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoPath = this.item.path;
    Audioplayer_1588467390_6ec6f6a7fe.access$5100(this.this$0);
    // Set only after every field is filled, just before dialog 2 is shown.
    this.this$0.trackInfoReady = true;
    Audioplayer_1588467390_6ec6f6a7fe.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
