/*
 * Checks AudioCacheService downloads, deletes, and cache-map saving and loading against served
 * files, building intents from the raw action, broadcast and extra prefixes. Started work runs
 * only when Host.runStartedServices is called. Each test therefore queues commands first, then
 * runs them before asserting on broadcasts, which Host collects in the order they are sent.
 */
package com.teldatro.mrajih.androapp2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String ACTION = "com.example.androapp2020.AudioCache.action.";
	private static final String BROADCAST = "com.example.androapp2020.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.androapp2020.extra.";
	private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

	private final Application app = Host.app();
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}


	/**
	 * Starts the service with the action and one extra, then runs what it started. SAVE_CACHE
	 * here saves only if changed.
	 */
	private void command(final String action, final String extra, final String value) throws Exception
	{
		service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		Host.runStartedServices();
	}


	private static AudioCacheMap savedItem(final String uri, final String path)
	{
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setPath(uri, path);
		// A path plus the saved flag is what makes the item count as cached in the tests below.
		map.setSaved(uri, true);
		return (map);
	}


	@Test
	public void downloadCachesTheServedFile() throws Exception
	{
		final String url = Host.serve("/song.mp3", 200, AUDIO, "Content-Type", "audio/mpeg");
		final List<Intent> broadcasts = Host.broadcasts(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
		final List<Notification> progress = new ArrayList<>();
		Host.listen(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				// Reads the notification at the moment each progress broadcast arrives, since a
				// later notify with the same id replaces it.
				progress.add(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
			}
		}, "com.example.androapp2020.FileDownloader.broadcast.PROGRESS");

		final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		service.startDownload(url, false, true, autoplay);
		Host.runStartedServices();

		final List<String> statuses = new ArrayList<>();
		for (final Intent intent : broadcasts)
		{
			statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
		}
		// The three STATUS_CHANGE reports carry a status; the DOWNLOADED broadcast has none, which
		// explains the null and get(3).
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, null]", statuses.toString());
		final Intent downloaded = broadcasts.get(3);
		assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(service.getPath(url), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(url)).toPath()));
		assertTrue(service.isCached(url));
		// The payload is this small, so the first progress report is expected to cover all of its
		// bytes.
		assertEquals(AUDIO.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The autoplay PendingIntent is expected to be the first broadcast the app sends.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A second download of a cached URL only reports ALREADY_IN_CACHE and leaves the service
		// out of the foreground.
		command("DOWNLOAD", "FROM_URI", url);
		assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}


	@Test
	public void missingOrHtmlDownloadIsAnError() throws Exception
	{
		final List<Intent> errors = Host.broadcasts(BROADCAST + "ERROR");
		final String[] urls = {Host.serve("/missing.mp3", 404, new byte[0]),
				Host.serve("/page.mp3", 200, "<html></html>".getBytes(), "Content-Type", "text/html; charset=utf-8")};
		for (final String url : urls)
		{
			command("DOWNLOAD", "FROM_URI", url);
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(new File(service.getPath(url)).exists());
		}
		assertEquals(2, errors.size());
	}


	@Test
	public void boundClientDownloadsAndDeletes() throws Exception
	{
		@SuppressWarnings("unchecked")
		final CacheServiceApi api = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
		final String url = Host.serve("/bound.mp3", 200, AUDIO);
		assertFalse(api.hasItem(url));
		assertTrue(api.download(url));
		Host.runStartedServices();
		assertTrue(api.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
		final File file = new File(api.getPath(url));
		assertTrue(file.exists());

		final List<Intent> deleted = Host.broadcasts(BROADCAST + "DELETED");
		command("DELETE", "FROM_URI", url);
		Host.waitFor(() -> !deleted.isEmpty());
		assertFalse(file.exists());
		assertFalse(api.isCached(url));
		assertTrue(api.hasItem(url));
		assertEquals(CacheItem.Status.READY, api.getItem(url).status);
		// Deleting removes the file but keeps the item as READY, so a second delete has nothing to
		// remove and returns false.
		assertFalse(api.delete(url));
	}


	@Test
	public void saveCacheWritesTheMapOnlyIfChanged() throws Exception
	{
		final List<Intent> saved = Host.broadcasts(BROADCAST + "SAVED");
		service.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
		command("SAVE_CACHE", "FILENAME", "saved");
		assertEquals("saved", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheLoader.load(app, "saved").hasItem("http://host/a.mp3"));

		// Nothing has changed since the first save, so with ONLY_IF_CHANGED the second save writes
		// nothing and sends no SAVED.
		command("SAVE_CACHE", "FILENAME", "saved");
		assertEquals(1, saved.size());
	}


	@Test
	public void openingACacheFileLoadsItsItemsBesideNewOnes() throws Exception
	{
		AudioCacheSaver.save(app, "open", savedItem("http://host/old.mp3", "/music/old.mp3"));
		final List<Intent> broadcasts = Host.broadcasts(BROADCAST + "LOADED", BROADCAST + "ERROR");
		@SuppressWarnings("unchecked")
		final AudioCacheService bound = ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).getService();
		// Switches to the saved file while a new item is queued; after the load, both the file's
		// item and the new one are present.
		bound.setCurrent("open", true);
		service.setStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
		Host.runStartedServices();
		assertEquals(BROADCAST + "LOADED", broadcasts.get(0).getAction());
		assertTrue(service.isCached("http://host/old.mp3"));
		assertTrue(service.hasItem("http://host/new.mp3"));

		// A missing cache file is reported as ERROR.
		command("LOAD_CACHE", "FILENAME", "absent");
		assertEquals(BROADCAST + "ERROR", broadcasts.get(1).getAction());
	}


	@Test
	public void downloadForAFormerCacheFileIsRecordedThere() throws Exception
	{
		final String url = Host.serve("/former.mp3", 200, AUDIO);
		final List<Intent> downloaded = Host.broadcasts(BROADCAST + "DOWNLOADED");
		service.setCurrent("former", true);
		service.download(url);
		// The switch happens before the queued download runs, yet the result goes to the map that
		// was current when the download was queued.
		service.setCurrent("later", true);
		Host.runStartedServices();
		assertEquals(url, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(AudioCacheLoader.load(app, "former").isCached(url));
		assertFalse(service.hasItem(url));
	}


	@Test
	public void mergeAndDeleteMovesAnotherFilesItemsIntoTheCurrentMap() throws Exception
	{
		AudioCacheSaver.save(app, "other", savedItem("http://host/old.mp3", "/music/old.mp3"));
		service.setCurrent("current", true);
		service.setStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
		// AudioCacheLoader is started as its own service. MERGE_AND_DELETE moves the other file's
		// items into the current map and removes that file.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		Host.runStartedServices();
		// Waits for the file to be deleted before checking the merged map.
		Host.waitFor(() -> !app.getFileStreamPath("other").exists());
		final AudioCacheMap current = AudioCacheService.getMap("current");
		assertTrue(current.isCached("http://host/old.mp3"));
		assertTrue(current.hasItem("http://host/new.mp3"));
		assertTrue(service.isCached("http://host/old.mp3"));
		// Afterwards the deleted file is known as not found and has no map of its own.
		assertTrue(AudioCacheService.wasNotFound(app, "other"));
		assertNull(AudioCacheService.getMap("other"));
	}
}
