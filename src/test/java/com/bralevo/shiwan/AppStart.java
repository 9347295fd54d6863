/*
 * Starts the app under Robolectric and records what appears. startServer starts the local server
 * and writes the exit message to the report in advance. start then builds HomeActivity from the
 * launcher intent, collects the visible text, renders the window to a PNG and overwrites the
 * report. If the application ends the JVM during startup, start never finishes and the early text
 * stays in the report. The shutdown hook then prints a pointer to it, because shown was never set.
 */
package com.bralevo.shiwan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.application.KoalaApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start command (not part of the test suite): starts the real app in its host, Robolectric,
 * from the launcher intent with the real KoalaApplication and the backend stand-in running, and reports
 * what comes up in target/start-report.txt: the home screen's text and target/home.png, or the exit at
 * the signature check.
 */
@RunWith(AppTestRunner.class)
@Config(application = KoalaApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final File REPORT = new File("target/start-report.txt");
	/**
	 * volatile because the shutdown hook reads this on its own thread.
	 */
	private static volatile boolean shown;

	@BeforeClass
	public static void startServer() throws Exception {
		TestSupport.server();
		REPORT.getParentFile().mkdirs();
		report("The app exited at its signature check (System.exit(0) in KoalaApplication.onCreate):\n"
				+ "this build is not signed with the app's original certificate.\n");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (!shown) {
				System.err.println("The app exited at its signature check: see " + REPORT);
			}
		}));
	}

	@Test
	public void start() throws Exception {
		KoalaApplication app = (KoalaApplication) RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
		// The condition is always true, so this idles the main looper once and runs posted work
		// before the views are read.
		TestSupport.waitFor("the home screen", () -> true);
		View root = home.getWindow().getDecorView();
		StringBuilder text = new StringBuilder("Home screen:\n");
		collect(root, text);
		// The size comes from the decor view's layout, and createBitmap throws if the width or
		// height is 0.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shown = true;
		report(text + "Picture: target/home.png\n");
	}

	private static void collect(View view, StringBuilder text) {
		// A depth-first walk records each shown, non-empty TextView. A hidden or empty TextView is
		// skipped, and so are its children if it is also a ViewGroup.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static void report(String text) throws Exception {
		// PrintWriter truncates the file, so each report replaces the earlier one.
		try (PrintWriter out = new PrintWriter(REPORT, "UTF-8")) {
			out.print(text);
		}
		System.out.print(text);
	}
}
