package com.cyrito.kindle;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.cyrito.stubserver.ContentServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that talk to the content server: each test gets a fresh stand-in server on a
 * free port of 127.0.0.1, the app's "content_server" setting pointing at it, and a fresh
 * ContentManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(0);
		server.start();
		pointAt(server.getPort());
		resetContentManager();
		// The support library's LocalBroadcastManager is a static singleton that Robolectric does
		// not reset: without this, receivers of earlier tests' screens would get this test's
		// broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		resetContentManager();
	}

	protected static void pointAt(int port) {
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString("content_server", "http://127.0.0.1:" + port);
	}

	protected static void resetContentManager() throws Exception {
		Field instance = ContentManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object manager = instance.get(null);
		if (manager != null) {
			Field queue = ContentManager.class.getDeclaredField("mRequestQueue");
			queue.setAccessible(true);
			if (queue.get(manager) != null)
				((RequestQueue) queue.get(manager)).stop();
		}
		instance.set(null, null);
	}

	/** Idles the main looper (where answers arrive) until the condition holds; fails after 10 s. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(10);
		}
	}
}
