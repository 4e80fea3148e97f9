/*
 * Test helpers that stand in for the Android system under Robolectric. They run started intent
 * services synchronously, idle the main looper, and record local broadcasts. They also serve
 * canned HTTP responses from one shared loopback server. Call reset between tests so broadcast
 * receivers, the playlist and the cache map from an earlier test do not leak into the next.
 */
package com.teldatro.mrajih.androapp2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part in the tests: runs the services that components started, idles the main
 * looper, collects local broadcasts, and serves HTTP on loopback.
 */
final class Host
{
	/**
	 * Created lazily on the first serve and never stopped, so contexts from every test pile up on
	 * one port; each path can be served only once per run, since HttpServer rejects a duplicate
	 * context.
	 */
	private static HttpServer server;

	static Application app()
	{
		return (RuntimeEnvironment.getApplication());
	}


	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Clears what outlives a test: the local broadcast manager (with its receivers), the current
	 * playlist, and the app's registered cache map.
	 */
	static void reset() throws ReflectiveOperationException
	{
		// Nulling the singleton makes the next getInstance build a fresh manager with no
		// receivers.
		final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Audio616597_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putMap(Audio616597.AUDIO_CACHE_FILENAME, null);
	}


	/**
	 * Runs every started (intent) service in turn, on this thread, until none is left.
	 */
	static void runStartedServices() throws Exception
	{
		idle();
		// Idling after each service lets broadcasts and posted work from that service run before
		// the next start request is taken, so a service started by another is picked up too.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle())
		{
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// getDeclaredMethod below needs the class itself to declare onHandleIntent, or
			// NoSuchMethodException is thrown.
			if (!IntentService.class.isAssignableFrom(type))
			{
				continue; // a bound service, which the test made
			}
			final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			// onHandleIntent is protected, so it is called reflectively between create and
			// destroy.
			final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(controller.get(), intent);
			controller.destroy();
		}
	}


	/**
	 * Idles the main looper until the condition holds, for at most five seconds.
	 */
	static void waitFor(final BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 10 ms; returns without idling if the condition already holds, and fails the
		// test after 5000 ms.
		for (final long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}


	/**
	 * The local broadcasts of these actions from now on, in the order they arrive.
	 */
	static List<Intent> broadcasts(final String... actions)
	{
		// Filled only as broadcasts are delivered, which needs the looper idled, so read it after
		// idle or waitFor.
		final List<Intent> received = new ArrayList<>();
		listen(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				received.add(intent);
			}
		}, actions);
		return (received);
	}


	static void listen(final BroadcastReceiver receiver, final String... actions)
	{
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions)
		{
			filter.addAction(action);
		}
		// An intent with no categories matches either way; this also lets intents carrying
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
	}


	/**
	 * Serves the body at path on loopback, with the status and the headers given as name, value
	 * pairs; returns its URL.
	 */
	static String serve(final String path, final int status, final byte[] body, final String... headers) throws IOException
	{
		if (server == null)
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			// Headers must come in pairs; an odd count throws on the last name.
			for (int i = 0; i < headers.length; i += 2)
			{
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			// A length of -1 sends no body, whereas 0 would mean chunked; an empty body gives -1.
			exchange.sendResponseHeaders(status, (body.length > 0) ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return ("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path);
	}
}
