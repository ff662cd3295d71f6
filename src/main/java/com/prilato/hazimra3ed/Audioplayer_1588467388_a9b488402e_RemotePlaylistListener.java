/*
 * Listener given to a Downloader for one AudioItem. Downloader reports a failed fetch or an empty
 * reply through onError first and then always calls onLoaded, so failedFilename is already set
 * when playRemotePlaylist runs.
 */
package com.prilato.hazimra3ed;

/**
 * Passes a playlist result back to the activity together with the audio item captured at creation.
 */
final class Audioplayer_1588467388_a9b488402e_RemotePlaylistListener implements Downloader.LoadListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1588467388_a9b488402e_RemotePlaylistListener(AudioplayerActivity activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(PlaylistResult playlistResult) {
		AudioplayerActivity.playRemotePlaylist(this.outer, this.item, playlistResult);
	}

	@Override
	public final void onError(String filename, int error) {
		// Only codes -3 and -1 store the filename; other codes are ignored.
		if (error == -3 || error == -1) {
			this.outer.failedFilename = filename;
		}
	}
}
