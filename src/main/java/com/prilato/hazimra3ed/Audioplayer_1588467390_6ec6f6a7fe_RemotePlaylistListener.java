/*
 * Downloader calls onError before onLoaded on the main looper, with -1 after an IOException and -3
 * for an empty reply. onLoaded follows in both cases, so playRemotePlaylist sees failedFilename
 * already set.
 */
package com.prilato.hazimra3ed;

/**
 * This load listener is bound to one AudioItem, so the result is matched to the item that made the
 * request.
 */
final class Audioplayer_1588467390_6ec6f6a7fe_RemotePlaylistListener
  implements Downloader.LoadListener
{
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1588467390_6ec6f6a7fe_RemotePlaylistListener(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(PlaylistResult result)
  {
    AudioplayerActivity.playRemotePlaylist(this.outer, this.item, result);
  }
  
  @Override
  public final void onError(String filename, int error)
  {
    // Only status codes -3 and -1 update failedFilename
    if ((error == -3) || (error == -1)) {
      // Any other status code leaves the earlier filename in place.
      this.outer.failedFilename = filename;
    }
  }
}
