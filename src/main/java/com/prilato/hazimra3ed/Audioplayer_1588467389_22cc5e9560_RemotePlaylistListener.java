/*
 * Listener handed to a Downloader together with one AudioItem. Downloader calls onError before
 * onLoaded on the main looper, with -1 after an IOException and -3 when no entry was read.
 * onLoaded follows in both cases with the same result object.
 */
package com.prilato.hazimra3ed;

/**
 * Load listener bound to one audio item. It records the filename of some failures and hands the finished
 * result back to the player.
 */
final class Audioplayer_1588467389_22cc5e9560_RemotePlaylistListener
  implements Downloader.LoadListener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  Audioplayer_1588467389_22cc5e9560_RemotePlaylistListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onError(String filename, int error)
  {
    // Only codes -3 and -1 store a filename. Every other code is ignored.
    if ((error == -3) || (error == -1)) {
      this.outer.failedFilename = filename;
    }
  }
  
  @Override
  public final void onLoaded(PlaylistResult result)
  {
    AudioplayerActivity.playRemotePlaylist(this.outer, this.item, result);
  }
}
