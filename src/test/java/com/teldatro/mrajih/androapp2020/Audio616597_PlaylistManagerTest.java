/*
 * Exercises Audio616597_PlaylistManager through the intents Android would deliver, judging each
 * result by the broadcast it sends and the status it carries. Tests share the manager's static
 * current playlist and its status in shared preferences, so each test sets or clears the playlist
 * it relies on. setUp resets Host and records the five report broadcasts in arrival order.
 */
package com.teldatro.mrajih.androapp2020;

import static com.teldatro.mrajih.androapp2020.Audio616597_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio616597_PlaylistManagerTest
{
	private final Application app = Host.app();
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		broadcasts = Host.broadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
	}


	/**
	 * Uses a non-default index, position, mode and flags, plus one stream among two tracks, so a
	 * round trip shows that every field survives.
	 */
	private static Playlist twoTracks()
	{
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Mine");
		expander.currentIndex = 1;
		expander.position = 4200L;
		expander.mode = 2;
		expander.flags = 3;
		return (expander.addTracks(new String[] {"/music/a.mp3", "http://radio/live"}, new String[] {"A", "Live"},
				new String[] {"first", "a stream"}, new String[] {"track", "stream"}).build());
	}


	/**
	 * Starts the service with the intent as Android does, and returns the last broadcast.
	 */
	private Intent start(final Intent intent) throws Exception
	{
		app.startService(intent);
		Host.runStartedServices();
		// Assumes every command sends at least one report; the last report is the command's
		// outcome.
		return (broadcasts.get(broadcasts.size() - 1));
	}


	private Intent save(final String filename) throws Exception
	{
		return (start(new Intent(ACTION_SAVE, null, app, Audio616597_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename)));
	}


	private Intent expand(final String filename)
	{
		return (new Intent(ACTION_EXPAND, null, app, Audio616597_PlaylistManager.class)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_types)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
	}


	private void assertReport(final String action, final PlaylistStatus status, final Intent broadcast)
	{
		assertEquals(action, broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
	}


	@Test
	public void savedPlaylistLoadsBackWhole() throws Exception
	{
		setCurrentPlaylist(twoTracks());
		assertEquals("saved", save("saved").getStringExtra(EXTRA_FILENAME));
		setCurrentPlaylist(null);

		final Intent loaded = start(createLoadIntent(app, "saved"));
		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("saved", loaded.getStringExtra(EXTRA_FILENAME));
		assertEquals("id1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		final Playlist playlist = getCurrentPlaylist();
		assertEquals("Mine", playlist.name);
		assertEquals(1, playlist.currentIndex);
		assertEquals(4200L, playlist.position);
		assertEquals(2, playlist.mode);
		assertEquals(3, playlist.flags);
		assertEquals(2, playlist.items.size());
		final AudioItem live = playlist.items.get(1);
		assertEquals("http://radio/live", live.file);
		assertEquals("Live", live.title);
		assertEquals("a stream", live.description);
		assertTrue(live.isStream());
		assertFalse(isLoading(app));
		// FRESH is the stored status after this successful load.
		assertEquals("FRESH", app.getSharedPreferences("com.example.owner.androapp2020.Audio616597.PlaylistManager", 0).getString("STATUS", ""));
	}


	@Test
	public void loadReportsWhyNoPlaylistCameBack() throws Exception
	{
		assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND, start(createLoadIntent(app, "absent")));

		try (OutputStream out = app.openFileOutput("foreign", 0))
		{
			// These bytes don't begin with the playlist magic int, so loading fails with an error
			// rather than reporting no file.
			out.write("not a playlist at all".getBytes());
		}
		assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING, start(createLoadIntent(app, "foreign")));

		setCurrentPlaylist(twoTracks());
		save("old");
		// Sleeping 20 ms makes the file older than the 5 ms limit passed below, so it is reported
		// as STALE instead of loaded.
		Thread.sleep(20);
		assertReport(BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE, start(createLoadIntent(app, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 5L)));

		// An empty filename gives an error report rather than a not-loaded one. None of these
		// failed loads replaces the current playlist.
		assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING, start(createLoadIntent(app, "")));
		assertEquals("id1", getCurrentPlaylist().id);
	}


	@Test
	public void expandKeepsIdAndPlaybackStateWithBundledTracksAndSaves() throws Exception
	{
		setCurrentPlaylist(twoTracks());
		start(expand("expanded"));
		// Index 0 holds the expanded report, which comes before the saved one.
		final Intent expanded = broadcasts.get(0);
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
		assertEquals("id1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
		final Playlist playlist = getCurrentPlaylist();
		// Reads AudioService's private static playlist by reflection to check that the manager
		// handed over this same instance.
		final Field handedToPlayback = AudioService.class.getDeclaredField("playlist");
		handedToPlayback.setAccessible(true);
		assertSame(playlist, handedToPlayback.get(null));
		// Id, name and position come from the current playlist, while the tracks are the bundled
		// arrays', the first of them a stream.
		assertEquals("Mine", playlist.name);
		assertEquals(4200L, playlist.position);
		final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, playlist.items.size());
		assertEquals(titles[1], playlist.items.get(1).title);
		assertTrue(playlist.items.get(0).isStream());
		assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());

		setCurrentPlaylist(null);
		start(createLoadIntent(app, "expanded"));
		assertEquals(titles.length, getCurrentPlaylist().items.size());
	}


	@Test
	public void expandAndSaveFailWithoutPlaylistOrFilename() throws Exception
	{
		// No playlist is set before this expand, so it fails. The save then fails for its null
		// filename even though a playlist is set.
		assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING, start(expand("x")));
		setCurrentPlaylist(twoTracks());
		assertReport(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, save(null));
	}


	@Test
	public void cancelledInstanceCancelsLaterLoadAndExpand() throws Exception
	{
		setCurrentPlaylist(twoTracks());
		final Audio616597_PlaylistManager manager = Robolectric.buildService(Audio616597_PlaylistManager.class).create().get();
		// Calling onStartCommand and onHandleIntent directly makes the cancel and the later work
		// reach the same instance, with no service queue in between.
		manager.onStartCommand(new Intent(ACTION_CANCEL, null, app, Audio616597_PlaylistManager.class), 0, 1);

		manager.onHandleIntent(createLoadIntent(app, "any"));
		Host.idle();
		assertReport(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING, broadcasts.get(0));
		manager.onHandleIntent(expand("any"));
		Host.idle();
		assertReport(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING, broadcasts.get(1));
		// Cancelled work leaves the current playlist untouched.
		assertEquals("id1", getCurrentPlaylist().id);
	}


	@Test
	public void busyQueriesAnswerFromStoredStatus()
	{
		final String[][] expected = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
				{"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
		for (final String[] row : expected)
		{
			app.getSharedPreferences("com.example.owner.androapp2020.Audio616597.PlaylistManager", 0).edit().putString("STATUS", row[0]).commit();
			// The booleans are joined into one string, such as truetruetrue, so one assert
			// compares all three and shows the status as its message.
			assertEquals(row[0], row[1] + row[2] + row[3], "" + isLoading(app) + isExpanding(app) + isSaving(app));
		}
	}
}
