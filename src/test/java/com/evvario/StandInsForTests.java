/*
 * Shared test support. get starts the StandIns servers once per JVM on a free port and points the
 * "evvario.sdk.url" property at their sessions path. startAnalytics and stopAnalytics reset the
 * library's static instances through reflection, and idleUntil polls a condition while running the
 * main looper. get must run before the library reads that property, which is why startAnalytics
 * calls it first.
 */
package com.evvario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evvario.android.evvarioAPI.Evvario;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandIns;

/**
 * The stand-ins from stubs/, started once on a free port of this machine, with the library's
 * sessions setting pointed at them before the library reads it.
 */
public class StandInsForTests {

	public static final String KEY = "test-key";
	public static final String SECRET = "test-secret";
	/** The sessions stand-in's secret for each key; a test may change it and must put it back. */
	public static final Map<String, String> SECRETS = new ConcurrentHashMap<String, String>();
	/**
	 * Null until the first call to get.
	 */
	private static StandIns standIns;

	public static synchronized StandIns get() throws IOException {
		if (standIns == null) {
			SECRETS.put(KEY, SECRET);
			// Port 0 lets the system pick any free port; the key and secret are registered in
			// SECRETS before the server is built with that map.
			standIns = new StandIns(0, SECRETS, new File("stubs/creatives"));
			// Set after the server starts, because the URL depends on the port it was given.
			System.setProperty("evvario.sdk.url", standIns.url("/sessions"));
		}
		return standIns;
	}

	/**
	 * Starts analytics afresh for this test's application: the library keeps one instance per
	 * process, and the test before may have started it with its own application.
	 */
	public static Evvario startAnalytics(Context context) throws Exception {
		get();
		// The old instances are cleared first; otherwise getInstance would hand back the instance
		// built with an earlier test's application and ignore this call's arguments.
		stopAnalytics();
		return Evvario.getInstance(context, KEY, SECRET);
	}

	/** Drops the process's analytics instance, so that later tests run without analytics. */
	public static void stopAnalytics() throws Exception {
		// Both singletons are reset through their private static fields named instance, so the
		// next getInstance builds new ones.
		for (Class<?> type : new Class<?>[] { Evvario.class, Class.forName("com.evvario.android.evvarioAPI.EvvarioCommunicator") }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// A ten-second deadline from now.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// The deadline is checked only when the condition is false, so a condition that
			// already holds returns at once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// This runs everything posted to the main looper, such as markup loads and
			// close-button updates from background threads.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
