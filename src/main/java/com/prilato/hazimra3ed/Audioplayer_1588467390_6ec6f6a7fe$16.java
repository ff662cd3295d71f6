package com.prilato.hazimra3ed;

/**
 * This load listener is bound to one AudioItem, so the result is matched to the item that made the
 * request.
 */
final class Audioplayer_1588467390_6ec6f6a7fe$16
  implements Downloader.LoadListener
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe$16(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(PlaylistResult paramPlaylistResult)
  {
    AudioplayerActivity.access$3300(this.this$0, this.item, paramPlaylistResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 update the shown message
    if ((paramInt == -3) || (paramInt == -1)) {
      // Any other status code leaves the earlier message in place.
      this.this$0.failedFilename = paramString;
    }
  }
}
