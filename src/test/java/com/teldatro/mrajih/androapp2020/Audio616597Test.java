/*
 * Drives the Audio616597 activity under Robolectric, using saved playlist files and tracks served
 * through Host.serve, and checks its playlist rows and track-info dialog. setUp registers the
 * cache service's binder so the activity's bind succeeds. launchWith writes a playlist in the
 * loader's format before launching. Host.runStartedServices runs the services the activity starts,
 * which is where the playlist is loaded or expanded.
 */
package com.teldatro.mrajih.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.widget.ListView;

import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio616597Test
{
	private final Application app = Host.app();

	/**
	 * The system binds AudioCacheService for the activity.
	 */
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Robolectric connects the activity's bindService for this component to the binder
		// registered here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}


	private Audio616597 launch()
	{
		return (Robolectric.buildActivity(Audio616597.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get());
	}


	/**
	 * Launches the activity on a saved playlist of these tracks, each file, title, description, type.
	 */
	private Audio616597 launchWith(final String... tracks) throws Exception
	{
		// The flat tracks are split into four columns. With 8 strings, i = 5 goes to
		// columns[1][1], the second track's title.
		final String[][] columns = new String[4][tracks.length / 4];
		for (int i = 0; i < tracks.length; i++)
		{
			columns[i % 4][i / 4] = tracks[i];
		}
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Audio616597.PLAYLIST_FILENAME, 0)))
		{
			// Writing through PlaylistLoader.write keeps the file in the format the activity's
			// load reads.
			new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("t", "Tests").addTracks(columns[0], columns[1], columns[2], columns[3]).build()).write(out);
		}
		final Audio616597 activity = launch();
		Host.runStartedServices();
		return (activity);
	}


	private static List<String> rows(final Audio616597 activity)
	{
		final ListView list = activity.findViewById(R.id.playlist);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			rows.add((String)list.getAdapter().getItem(i));
		}
		return (rows);
	}


	private static String trackInfo(final Audio616597 activity, final int row) throws InterruptedException
	{
		final ListView list = activity.findViewById(R.id.playlist);
		list.performItemClick(list, row, row);
		// Track info arrives asynchronously. Waiting for the flag and then idling the main looper
		// lets the dialog be shown before its message is read.
		Host.waitFor(() -> activity.showingTrackInfo);
		Host.idle();
		return (shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage().toString());
	}


	/**
	 * Also the app's start: the first start expands and saves the bundled playlist, the next
	 * loads it.
	 */
	@Test
	public void startListsThePlaylist() throws Exception
	{
		final List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		final Audio616597 activity = launch();
		Host.runStartedServices();
		System.out.println("Audio616597 shows its playlist: " + rows(activity));
		assertEquals(bundled, rows(activity));

		// Clearing the in-memory playlist makes the second launch read the file saved by the
		// first. Its list stays empty until the started services run.
		Audio616597_PlaylistManager.setCurrentPlaylist(null);
		final Audio616597 next = launch();
		assertEquals(0, rows(next).size());
		Host.runStartedServices();
		assertEquals(bundled, rows(next));
	}


	@Test
	public void streamInfoComesFromItsServer() throws Exception
	{
		final byte[] stream = new byte[4 + 1 + 32];
		// With icy-metaint 4, four audio bytes come before a length byte. The value 2 announces 2
		// × 16 = 32 bytes of metadata, filled by the StreamTitle text and zero padding.
		stream[4] = 2;
		final byte[] block = "StreamTitle='Live Song';".getBytes();
		System.arraycopy(block, 0, stream, 5, block.length);
		final String url = Host.serve("/live", 200, stream, "icy-name", "Test Radio", "icy-metaint", "4");
		final int closedPort;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the second stream's connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		final String silent = "http://localhost:" + closedPort + "/live";
		final Audio616597 activity = launchWith(url, "Radio", "on air", "stream", silent, "Gone", "off air", "stream");

		final String info = trackInfo(activity, 0);
		assertTrue(info, info.contains("Radio") && info.contains("on air") && info.contains("Live Song"));

		final ListView list = activity.findViewById(R.id.playlist);
		list.performItemClick(list, 1, 1);
		// Passes once the activity has tried metadata for the unreachable URL, whatever the
		// outcome.
		Host.waitFor(() -> silent.equals(activity.lastMetadataUrl));
	}


	@Test
	public void trackInfoHasTheFilesTags() throws Exception
	{
		final byte[] tagged = new byte[300];
		final byte[] tag = "TAG".getBytes();
		// 300 − 128 = 172, so the tag occupies the last 128 bytes, with artist, album and year at
		// their ID3v1 offsets.
		System.arraycopy(tag, 0, tagged, 172, 3);
		System.arraycopy("Artist1".getBytes(), 0, tagged, 172 + 33, 7);
		System.arraycopy("Album1".getBytes(), 0, tagged, 172 + 63, 6);
		System.arraycopy("1999".getBytes(), 0, tagged, 172 + 93, 4);
		final String url = Host.serve("/tagged.mp3", 200, tagged);
		final File plain = new File(app.getFilesDir(), "plain.mp3");
		Files.write(plain.toPath(), new byte[300]);
		final Audio616597 activity = launchWith(url, "Tagged", "d1", "track", plain.getPath(), "Plain", "d2", "track");

		final ListView list = activity.findViewById(R.id.playlist);
		// The long click caches the remote track, so its tags are read from the downloaded copy.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		Host.runStartedServices();
		assertTrue(activity.cacheService.isCached(url));
		assertTrue(trackInfo(activity, 0).contains("Artist: Artist1\nAlbum: Album1\nYear: 1999"));

		// Dismissing must clear showingTrackInfo, or the next trackInfo call would stop waiting
		// before its own dialog appears.
		ShadowDialog.getLatestDialog().dismiss();
		Host.idle();
		assertFalse(activity.showingTrackInfo);
		// 300 zero bytes carry no TAG marker, so the tag fields come out empty.
		assertTrue(trackInfo(activity, 1).contains("Title: Plain\nArtist: \nAlbum: \nYear: \n"));
	}


	@Test
	public void trackNeitherLocalNorCachedShowsItsTitleAndDescription() throws Exception
	{
		final Audio616597 activity = launchWith("http://localhost/not-cached.mp3", "Remote", "far away", "track");
		final String info = trackInfo(activity, 0);
		assertTrue(info, info.startsWith("Title: Remote\nArtist: \n") && info.endsWith("far away"));
	}


	@Test
	public void unreadableTrackToastsThatNoInfoIsHad() throws Exception
	{
		// This file is never created, so reading its info fails and a toast appears instead of a
		// dialog.
		final Audio616597 activity = launchWith(new File(app.getFilesDir(), "none.mp3").getPath(), "None", "", "track");
		final ListView list = activity.findViewById(R.id.playlist);
		list.performItemClick(list, 0, 0);
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getDialogById(3));
		assertFalse(activity.showingTrackInfo);
	}
}
