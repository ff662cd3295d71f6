/*
 * Listener passed to a Downloader for one AudioItem. Downloader posts onError and then onLoaded to
 * the main looper, so failedFilename is set before playRemotePlaylist gets the result.
 */
package com.prilato.hazimra3ed;

/**
 * Load listener for one item. Results reach the outer player's static playRemotePlaylist together with
 * the item captured here; other error codes leave failedFilename unchanged.
 */
final class Audioplayer_1588467389_a9437be3f7_RemotePlaylistListener implements Downloader.LoadListener
{

    Audioplayer_1588467389_a9437be3f7_RemotePlaylistListener(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        AudioplayerActivity.playRemotePlaylist(outer, item, result);
    }

    /**
     * Downloader reports -1 after an IOException and -3 when the reply held no entries, and calls
     * onLoaded after either.
     */
    @Override
    public final void onError(String filename, int error)
    {
        // the filename is kept only for these two error codes
        if(error == -3 || error == -1)
            outer.failedFilename = filename;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
