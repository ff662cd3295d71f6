/*
 * Downloader.LoadListener that ties a playlist fetch to the AudioItem it was made for. Downloader
 * calls onError first when a fetch fails or reads no entry, then always calls onLoaded, which
 * hands the result and item to playRemotePlaylist.
 */
package com.prilato.hazimra3ed;

/**
 * Download listener for the AudioItem captured at construction. onLoaded passes the result and
 * that item to the outer class.
 */
final class Audioplayer_1588467388_13543307b4_RemotePlaylistListener implements Downloader.LoadListener {
	@Override
	public void onLoaded(final PlaylistResult result) {
		AudioplayerActivity.playRemotePlaylist(outer, item, result);
	}

	@Override
	public void onError(final String filename, final int error) {
		// Only codes -1 and -3 store the filename in failedFilename; all other codes are ignored.
		switch (error) {
		// Downloader reports -1 after an IOException and -3 when the reply held no entries.
		case -1:
			case -3: {
				outer.failedFilename = filename;
				break;
			}
		}
	}

	Audioplayer_1588467388_13543307b4_RemotePlaylistListener(final AudioplayerActivity outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioplayerActivity outer;
	final AudioItem item;

}
