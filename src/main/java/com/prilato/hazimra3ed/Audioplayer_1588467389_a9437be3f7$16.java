package com.prilato.hazimra3ed;

/**
 * Load listener for one item. Results reach the outer player's static handleResult together with
 * the item captured here; other error codes leave errorMessage unchanged.
 */
final class TrackResultCallback implements PlaylistResultLoader.LoadListener
{

    TrackResultCallback(Audioplayer_1588467389_a9437be3f7 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        Audioplayer_1588467389_a9437be3f7.handleResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // the message is kept only for these two error codes
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }

    final Audioplayer_1588467389_a9437be3f7 outer;
    final AudioItem item;
}
