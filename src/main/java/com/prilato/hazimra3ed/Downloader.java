/*
 * Runs one HTTP playlist fetch on AsyncTask's serial executor and posts the outcome to the main
 * looper. read fills result, and run turns an IOException into -1 and an empty list into -3. The
 * posted task calls onError for a nonzero code and then onLoaded.
 */
package com.prilato.hazimra3ed;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a remote playlist (M3U or PLS) off the main thread, parses its entries and answers on
 * the main thread.
 */
public class Downloader implements Runnable
{
	/** Hears how a fetch ended. onError (-1: the fetch failed, -3: the reply holds no entry)
	 * comes first, then onLoaded with a result that holds no entry. */
	interface LoadListener
	{
		void onLoaded(PlaylistResult result);

		void onError(String filename, int error);
	}

	private final String address;
	private final LoadListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PlaylistResult result = new PlaylistResult();
	private int error;

	Downloader(String address, LoadListener listener)
	{
		this.address = address;
		this.listener = listener;
	}

	/** Starts the fetch. */
	void start()
	{
		// SERIAL_EXECUTOR runs tasks one after another, so a slow fetch delays any fetch started
		// later.
		AsyncTask.SERIAL_EXECUTOR.execute(this);
	}

	@Override
	public void run()
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
			try
			{
				read(new BufferedReader(new InputStreamReader(connection.getInputStream(),
					"UTF-8")));
			}
			finally
			{
				connection.disconnect();
			}
			if (result.entries.isEmpty())
			{
				error = -3;
			}
		}
		catch (IOException e)
		{
			// Entries read before the exception are dropped, so a failure always delivers an empty
			// result with -1.
			result.entries.clear();
			error = -1;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (error!=0)
				{
					listener.onError(address, error);
				}
				listener.onLoaded(result);
			}
		});
	}

	/** Reads the entries: of a PLS (it starts with "[playlist]") the FileN= lines, of an M3U
	 * every line that is no comment. */
	private void read(BufferedReader reader) throws IOException
	{
		boolean pls = false;
		String line;
		while ((line = reader.readLine())!=null)
		{
			line = line.trim();
			// Any line starting with '[' switches to PLS mode for the rest of the stream, not only
			// "[playlist]".
			if (line.startsWith("["))
			{
				pls = true;
			}
			else if (pls && line.matches("File\\d+=.*"))
			{
				// The value is everything after the first '=', so File1=a=b gives a=b; Title and
				// Length lines fail the pattern and are skipped.
				result.entries.add(line.substring(line.indexOf('=') + 1));
			}
			else if (!pls && line.length()>0 && !line.startsWith("#"))
			{
				result.entries.add(line);
			}
		}
	}
}
