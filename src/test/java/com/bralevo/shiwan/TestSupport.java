/*
 * Static helpers for the tests. server() starts the Server in the working directory, and newUser()
 * stores a fresh id both in saved preferences and in the in-memory user info. waitFor and nextPage
 * drive Robolectric's main looper by hand while waiting in real time, each with a 20-second limit.
 */
package com.bralevo.shiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.UserInfo2;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.Server;

/** Shared by the tests: the backend stand-in, a signed-in user, and waiting for worker threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The backend stand-in, started once for the whole test JVM. */
	public static Server server() {
		try {
			return Server.start(new File("."));
		} catch (Exception e) {
			// Checked exceptions are wrapped so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** Signs in a new user the way HomeActivity does (saved id in userInfo.userId) and returns its id. */
	public static String newUser() {
		server();
		// "u" plus the first 8 characters of a random UUID gives each call a distinct user, so
		// tests don't share data for one user.
		String id = "u" + UUID.randomUUID().toString().substring(0, 8);
		KoalaApplication app = KoalaApplication.getInstance();
		UserInfo2.saveUserId(app, id);
		// The id is set both in storage and in memory, so code that reads either one sees the
		// signed-in user.
		app.getUserInfo().userId = id;
		app.getUserInfo().loggedIn = true;
		return id;
	}

	/** Runs the main looper until the condition holds (worker threads answer through it). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				// idle() runs everything queued on the main looper. Worker threads post their
				// results there, so the condition is checked after those results have run.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// The sleep gives worker threads time to post before the next idle.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition or an interrupt becomes an AssertionError labelled
			// with what was awaited.
			throw new AssertionError(what, e);
		}
		// Reached only when the 20 seconds run out.
		fail("timed out waiting for " + what);
	}

	/**
	 * Starts a list's next page by the action, checks that no row reaches the adapter before the
	 * main thread takes the worker's message, then waits for the rows.
	 */
	public static void nextPage(ListView list, Runnable action) {
		int rows = list.getAdapter().getCount();
		action.run();
		long end = System.currentTimeMillis() + 20000;
		try {
			// This waits, without running anything, until the worker has posted a message to the
			// main looper.
			while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The posted message has not run yet, so an unchanged count shows that rows reach the
		// adapter only on the main thread.
		assertEquals("rows changed off the main thread", rows, list.getAdapter().getCount());
		waitFor("next page", () -> list.getAdapter().getCount() > rows);
	}
}
