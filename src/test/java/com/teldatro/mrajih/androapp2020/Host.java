package com.teldatro.mrajih.androapp2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
	 * Runs every started (intent) service in turn, on this thread, until none is left.
	 */
	static void runStartedServices() throws Exception
	{
		idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle())
		{
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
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
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return (received);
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
			for (int i = 0; i < headers.length; i += 2)
			{
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			}
			exchange.sendResponseHeaders(status, (body.length > 0) ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return ("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path);
	}
}
