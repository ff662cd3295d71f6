/*
 * A mutable holder: callers add entries to the final list in place.
 */
package com.prilato.hazimra3ed;

import java.util.ArrayList;
import java.util.List;

/** The entries (track locations) of a remote playlist, in order. */
public class PlaylistResult
{
	public final List<String> entries = new ArrayList<String>();
}
