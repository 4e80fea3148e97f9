/*
 * Both calls just replace the kept playlist. The field is volatile, so a playlist set on a worker
 * thread is seen by other threads.
 */
package com.teldatro.mrajih.androapp2020;

/**
 * The playback side's record of the current playlist. Playback itself is not among this app's
 * sources, so the playlist handed over is only kept here.
 */
final class AudioService
{
	private static volatile Playlist playlist;

	static void playlistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}


	static void playlistExpanded(final Playlist expanded)
	{
		playlist = expanded;
	}
}
