/*
 * Follows the ICY metadata convention. The request asks for inline metadata, and the icy-name
 * header gives the station name. When icy-metaint is present, the one metadata block after the
 * first run of audio gives the stream title. Only a name or a block makes a result. A 2xx answer
 * with neither fails as ERROR_NO_METADATA.
 */
package com.teldatro.mrajih.androapp2020;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a stream's server for its metadata on a thread of its own, and answers the listener on the
 * main thread.
 */
final class MetadataFetcher extends Thread
{
	interface Listener
	{
		void onMetadataReceived(StreamMetadata metadata);

		void onMetadataFailed(String url, int errorCode);
	}

	/**
	 * The server could not be reached, or the connection broke.
	 */
	static final int ERROR_CONNECTION = -1;
	/**
	 * The server answered with an error status.
	 */
	static final int ERROR_HTTP_STATUS = -2;
	/**
	 * The server did not answer in time.
	 */
	static final int ERROR_TIMEOUT = -3;
	/**
	 * The answer held no stream metadata.
	 */
	static final int ERROR_NO_METADATA = -4;
	private static final int TIMEOUT_MILLIS = 10000;
	private static final String STREAM_TITLE = "StreamTitle='";

	private final String url;
	private final Listener listener;
	/**
	 * Tied to the main looper at construction, whatever thread creates the fetcher.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	MetadataFetcher(final String url, final Listener listener)
	{
		this.url = url;
		this.listener = listener;
	}


	@Override
	public void run()
	{
		int errorCode = ERROR_NO_METADATA;
		StreamMetadata metadata = null;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Icy-MetaData", "1");
			if ((connection.getResponseCode() / 100) != 2)
			{
				errorCode = ERROR_HTTP_STATUS;
			}
			else
			{
				final String name = connection.getHeaderField("icy-name");
				// 0 when the header is missing or not a number, which skips reading the body.
				final int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
				String streamTitle = "";
				if (metaInt > 0)
				{
					// metaInt bytes of audio, then one length byte counting 16-byte units, then the block
					final DataInputStream in = new DataInputStream(connection.getInputStream());
					in.readFully(new byte[metaInt]);
					// Example: a metaInt of 16000 skips 16000 audio bytes. A length byte of 3 then
					// reads a 48-byte block, and a length byte of 0 gives an empty block and no
					// title.
					final byte[] block = new byte[in.readUnsignedByte() * 16];
					in.readFully(block);
					final String text = new String(block, StandardCharsets.UTF_8);
					// Example: in StreamTitle='Song';StreamUrl=''; the title is Song. With no
					// StreamTitle=' the sum is 12, below the 13-character marker, so no title is
					// taken. With no closing '; the rest of the block, padding included, is taken.
					final int start = text.indexOf(STREAM_TITLE) + STREAM_TITLE.length();
					if (start >= STREAM_TITLE.length())
					{
						final int end = text.indexOf("';", start);
						streamTitle = text.substring(start, (end >= 0) ? end : text.length());
					}
				}
				if ((name != null) || (metaInt > 0))
				{
					metadata = new StreamMetadata((name != null) ? name : "", streamTitle);
				}
			}
		} catch (final SocketTimeoutException e)
		{
			// Caught before IOException, its superclass, so a timeout is told apart from other
			// connection errors.
			errorCode = ERROR_TIMEOUT;
		} catch (final IOException e)
		{
			errorCode = ERROR_CONNECTION;
		} finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		// Final copies, so the posted runnable can read them.
		final StreamMetadata received = metadata;
		final int failure = errorCode;
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (received != null)
				{
					listener.onMetadataReceived(received);
				}
				else
				{
					listener.onMetadataFailed(url, failure);
				}
			}
		});
	}
}
