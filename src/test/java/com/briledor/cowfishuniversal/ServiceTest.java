/*
 * Base class for the Robolectric tests. Each test gets a fresh WaitlistServer whose address is
 * written into the app's preferences before any activity starts, and helpers call idle() after UI
 * actions to drain the main looper.
 */
package com.briledor.cowfishuniversal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import waitlist.WaitlistServer;

/**
 * Points the app's settings at the stand-in service in stubs/ and runs each AsyncTask's
 * background part as soon as it is executed, so a test sees the request's effects at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {

	WaitlistServer server;
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app writes its state to, so tests can seed it and read it
	 * directly.
	 */
	SharedPreferences prefs = context.getSharedPreferences("com.briledor.cowfishuniversal", Context.MODE_PRIVATE);

	@Before
	public void startServer() throws Exception {
		server = new WaitlistServer();
		prefs.edit().putString("servicesUrl", server.url()).putString("apiUrl", server.url()).commit();
		// With Runnable::run as the executor, the background part runs on the calling thread
		// during execute(); the result is still delivered through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Frees the port so the next test's server starts on its own.
		server.stop();
	}

	/**
	 * Runs what the tasks and dialogs posted back to the main thread, two frames at most later, so
	 * that what waits behind a layout pass runs too.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
