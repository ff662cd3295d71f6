/*
 * Holds a track's display fields and location, and resolves a relative location against the
 * base_address string resource.
 */
package com.prilato.hazimra3ed;

import android.content.Context;
import android.net.Uri;

/** One track of a playlist: what the screen shows and what is played. */
public class AudioItem
{
	/** The track type of a remote playlist (M3U or PLS), fetched before it is played. */
	static final String PLAYLIST = "playlist";

	public String title;
	public String location;
	public String description;
	public String trackType;

	public AudioItem(String title, String location, String description, String trackType)
	{
		this.title = title;
		this.location = location;
		this.description = description;
		this.trackType = trackType;
	}

	/** Where the track is: its location, or, for a relative one, that location at the base
	 * address. */
	String address(Context context)
	{
		// A location with a scheme such as "http:" is used as it is. "a/b.mp3" has no scheme and
		// becomes base_address followed by "a/b.mp3", with no separator added.
		return Uri.parse(location).getScheme()!=null ? location :
			context.getString(R.string.base_address) + location;
	}
}
