package com.prilato.hazimra3ed;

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
}
