/*
 * Static helpers that read the given context's current resources on each call, so their answers
 * follow that context's configuration, for instance after a rotation.
 */
package com.prilato.hazimra3ed;

import android.content.Context;
import android.content.res.Configuration;

/** What the screen is like. */
public final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/** Tells whether the screen is in landscape orientation. */
	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation==
			Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Returns the width of the screen in pixels. */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
