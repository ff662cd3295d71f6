package com.prilato.hazimra3ed;

/**
 * Load listener for one item. Results reach the outer player's static access$3300 together with
 * the item captured here; other error codes leave failedFilename unchanged.
 */
final class Audioplayer_1588467389_a9437be3f7$16 implements Downloader.LoadListener
{

    Audioplayer_1588467389_a9437be3f7$16(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        AudioplayerActivity.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // the message is kept only for these two error codes
        if(code == -3 || code == -1)
            outer.failedFilename = message;
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
