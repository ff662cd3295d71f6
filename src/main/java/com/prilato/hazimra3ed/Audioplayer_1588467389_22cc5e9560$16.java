package com.prilato.hazimra3ed;

/**
 * Load listener bound to one audio item. It records some status messages and hands the finished
 * result back to the player.
 */
final class Audioplayer_1588467389_22cc5e9560$16
  implements Downloader.LoadListener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560$16(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store a message. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.outer.failedFilename = paramString;
    }
  }
  
  @Override
  public final void onLoaded(PlaylistResult paramPlaylistResult)
  {
    AudioplayerActivity.access$3300(this.outer, this.item, paramPlaylistResult);
  }
}
