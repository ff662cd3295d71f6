/*
 * Package-private, so only types in this package can implement it.
 */
package com.prilato.hazimra3ed;

/** Receives the track info read for a track, on the main thread. */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
