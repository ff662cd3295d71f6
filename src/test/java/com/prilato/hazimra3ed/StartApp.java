/*
 * Starts the player screen through the activity test's start() and prints each title from the
 * result.
 */
package com.prilato.hazimra3ed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as Android starts it, with Robolectric standing in for Android: launches the
 * player screen, runs the services it starts and prints the titles that the screen shows.
 * An example, not a test: run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		// The titles come from AudioplayerActivityTest's static titles helper.
		for (String title : AudioplayerActivityTest.titles(new AudioplayerActivityTest().start()))
		{
			System.out.println(title);
		}
	}
}
