/*
 * Tests DownloadTasksActivity against the server from TestSupport, and provides static helpers
 * that CpdTasksActivityTest reuses. The helpers open a screen with usage access set, read row ids
 * in adapter order, tap a row or its button on a freshly built row view, and drain started intents
 * to find a matching one. downloadsAndInstalls follows one row from tap to notification, download,
 * install intent, local database row and server status 3, then on to installed and status 5. The
 * tests cover that flow, a link row finished by a timer, quick-task rows with a timeout alarm, and
 * refusals.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.DownloadDao;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.model.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download-task list against the stand-in; its helpers are shared with CpdTasksActivityTest. */
@RunWith(AppTestRunner.class)
public class DownloadTasksActivityTest {

	/**
	 * Sets the usage-stats app-op for this app's uid; with MODE_IGNORED a task button shows
	 * PackageUsageDialog instead of starting the task.
	 */
	static void usageAccess(boolean granted) {
		KoalaApplication app = KoalaApplication.getInstance();
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	/**
	 * Usage access is set before the screen is built so its first check sees it; then waits until
	 * the adapter holds rows from the server.
	 */
	static <T extends Activity> T open(Class<T> screen, boolean usageAccess) {
		usageAccess(usageAccess);
		T screenActivity = Robolectric.buildActivity(screen).setup().get();
		ListView list = screenActivity.findViewById(R.id.lv_tasks);
		TestSupport.waitFor("rows", () -> list.getAdapter().getCount() > 0);
		return screenActivity;
	}

	/**
	 * Collects ad_id from every adapter item in order; row and tap rely on this order to find
	 * positions.
	 */
	static List<String> ids(Activity a) {
		ListView list = a.findViewById(R.id.lv_tasks);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((AdInfo) list.getAdapter().getItem(i)).ad_id);
		return ids;
	}

	static AdInfo row(Activity a, String id) {
		// Returns the live AdInfo held by the adapter, so tests can edit fields such as ad_icon or
		// read state as the screen updates it.
		return (AdInfo) ((ListView) a.findViewById(R.id.lv_tasks)).getAdapter().getItem(ids(a).indexOf(id));
	}

	/** Taps the row's button (which = R.id.tv_state) or the row itself; returns the row's button text. */
	static String tap(Activity a, String id, boolean button) {
		ListView list = a.findViewById(R.id.lv_tasks);
		int pos = ids(a).indexOf(id);
		// Builds a fresh row view from the adapter instead of using an on-screen child, so rows
		// that are not laid out work too; the returned label is read from this same view right
		// after the click.
		android.view.View v = list.getAdapter().getView(pos, null, list);
		if (button) v.findViewById(R.id.tv_state).performClick();
		else list.performItemClick(v, pos, pos);
		return ((TextView) v.findViewById(R.id.tv_state)).getText().toString();
	}

	/**
	 * Takes intents off the started queue until one matches the action or the target class.
	 * Intents that don't match are consumed and lost, and null means nothing matched.
	 */
	static Intent started(Activity a, String action, Class<?> target) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (action != null && action.equals(i.getAction())) return i;
			if (target != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
		}
		return null;
	}

	static void idle(int seconds) {
		// Advances the main looper's clock by whole seconds, running any delayed messages that
		// fall due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** An op-1 row: task started, APK downloaded with progress and notification, row to install, tracked. */
	static void downloadsAndInstalls(Activity a, String user, String id, String pkg) {
		AdInfo ad = row(a, id);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		tap(a, id, true);
		// Runs main-looper messages for up to 20 seconds until a notification is posted, so the
		// in-progress notification is checked before completion removes it.
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(nm).size() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // one message at a time: the notification is seen before it is done
		}
		// By the time the notification shows, the tap has already moved the server status to 1.
		assertEquals(1, TestSupport.server().taskStatus(user, id));
		assertEquals(ad.ad_name, shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		TestSupport.waitFor("row to install", () -> a.getString(R.string.btn_state_install).equals(ad.state));
		// A completed download saves progress 100 and clears the notification.
		assertEquals(100, DownloadDao.getProgress(a, id));
		assertEquals(0, shadowOf(nm).size());
		Intent install = started(a, Intent.ACTION_VIEW, null);
		assertEquals("application/vnd.android.package-archive", install.getType());
		Cursor c = TaskDbUtils.openDatabase(a).rawQuery("select userId,name,packagename,state,url from ad_task where packagename=?",
				new String[] {pkg});
		assertTrue(c.moveToFirst());
		// The ad_task row keeps the ad id in its userId column, along with the name, the package,
		// state 3 and the download URL.
		assertEquals(Arrays.asList(id, ad.ad_name, pkg, "3", ad.ad_download),
				Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
		c.close();
		// The server status and the tracking hit for this id arrive asynchronously, so both are
		// polled together.
		TestSupport.waitFor("status 3 and download tracking", () -> TestSupport.server().taskStatus(user, id) == 3
				&& TestSupport.server().hits("http://api.tasks.example/track/download/" + id) > 0);
		// the install row installs again; a tap on the row opens the details in the same state
		assertEquals(a.getString(R.string.btn_state_install), tap(a, id, true));
		assertNotNull(started(a, Intent.ACTION_VIEW, null));
		tap(a, id, false);
		assertEquals(a.getString(R.string.ad_task_downloaded), details(a).getText().toString());
		// once installed, the details offer to open it and the row button starts the task
		PackageInfo installed = new PackageInfo();
		installed.packageName = pkg;
		// Registers the package with the shadow package manager so the screen treats it as
		// installed.
		shadowOf(a.getPackageManager()).installPackage(installed);
		tap(a, id, false);
		assertEquals(a.getString(R.string.download_over_open), details(a).getText().toString());
		tap(a, id, true);
		// The button of an installed row moves the server status to 5.
		TestSupport.waitFor("status 5", () -> TestSupport.server().taskStatus(user, id) == 5);
	}

	/** The TaskDetailsActivity the list just started, and its state button. */
	static TextView details(Activity a) {
		// A null intent here, meaning no details screen was started, fails the test with a
		// NullPointerException on the next line.
		Intent i = started(a, null, TaskDetailsActivity.class);
		assertTrue(i.getSerializableExtra("advertInfo") instanceof AdInfo);
		TaskDetailsActivity details = Robolectric.buildActivity(TaskDetailsActivity.class, i).setup().get();
		// The price reads "+", then ad_price, then 元; for example, ad_price 1.5 gives +1.5元.
		assertEquals("+" + ((AdInfo) i.getSerializableExtra("advertInfo")).ad_price + "元", ((TextView) details.findViewById(R.id.tv_money)).getText().toString());
		return details.findViewById(R.id.btn_task_state);
	}

	@Test
	public void rowsOfTheCatalogueAndAnOpOneRowDownloadsToInstall() {
		String user = TestSupport.newUser();
		DownloadTasksActivity a = open(DownloadTasksActivity.class, true);
		// The download list has the CPD ids plus the 7xxx and 8xxx rows.
		assertEquals(Arrays.asList("1001", "1002", "1003", "2001", "2002", "7001", "7002", "8001", "8002"), ids(a));
		downloadsAndInstalls(a, user, "1002", "com.example.weather");
	}

	@Test
	public void opEightRowOpensItsLinkAndIsDoneAfterTenSeconds() {
		String user = TestSupport.newUser();
		DownloadTasksActivity a = open(DownloadTasksActivity.class, true);
		String link = row(a, "8001").ad_download;
		assertEquals(a.getString(R.string.btn_state_join), tap(a, "8001", true));
		// Opening the link is asynchronous; peek leaves the intent in the queue.
		TestSupport.waitFor("link opened", () -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && link.equals(i.getDataString());
		});
		// The local task for the row's package is at 7 as soon as the link opens.
		assertEquals(7, TaskDbUtils.queryTask(a, "group.example.qq1").status);
		// After 9 seconds the server is still at 1; the tenth second completes the task, turning
		// the server status to 6 and the row to done.
		idle(9);
		assertEquals(1, TestSupport.server().taskStatus(user, "8001"));
		idle(1);
		TestSupport.waitFor("done", () -> a.getString(R.string.btn_state_done).equals(row(a, "8001").state));
		assertEquals(6, TestSupport.server().taskStatus(user, "8001"));
		tap(a, "8001", false);
		assertEquals(a.getString(R.string.ad_task_finish), details(a).getText().toString());
	}

	@Test
	public void opSevenRowOpensTheQuickTaskWhichFinishesIt() {
		String user = TestSupport.newUser();
		DownloadTasksActivity a = open(DownloadTasksActivity.class, true);
		// 7001 is left early while 7002 is kept open until it finishes, so one loop covers both
		// outcomes.
		for (String id : new String[] {"7001", "7002"}) {
			tap(a, id, true);
			TestSupport.waitFor("quick task page", () -> shadowOf(a).peekNextStartedActivity() != null);
			// The page is built from the intent the list really started, so it loads the row's
			// ad_download URL.
			Intent i = started(a, null, HtmlQuickTaskActivity.class);
			org.robolectric.android.controller.ActivityController<HtmlQuickTaskActivity> page =
					Robolectric.buildActivity(HtmlQuickTaskActivity.class, i).setup();
			assertEquals(row(a, id).ad_download, shadowOf((android.webkit.WebView) page.get().findViewById(R.id.webview)).getLastLoadedUrl());
			String pkg = row(a, id).ad_packname;
			if (id.equals("7001")) {
				// left early: the task stays at 7 and the row and details offer to continue it
				page.pause().stop().destroy();
				// Even 61 seconds after the page is destroyed, the task stays at 7 locally and 1
				// on the server.
				idle(61);
				assertEquals(7, TaskDbUtils.queryTask(a, pkg).status);
				assertEquals(1, TestSupport.server().taskStatus(user, id));
				tap(a, id, false);
				assertEquals(a.getString(R.string.ad_task_continue), details(a).getText().toString());
			} else {
				// While the quick task runs, an alarm carrying the package name is scheduled.
				assertTrue(hasTimeoutAlarm(a, pkg));
				// Thirty seconds on the page finish the task: a toast, local status 6 and server
				// status 6.
				idle(30);
				TestSupport.waitFor("finished", () -> a.getString(R.string.quick_task_finished).equals(ShadowToast.getTextOfLatestToast()));
				assertEquals(6, TaskDbUtils.queryTask(a, pkg).status);
				assertEquals(6, TestSupport.server().taskStatus(user, id));
				// the finished task's timeout alarm is cancelled, so it can't turn it to failed later
				assertFalse(hasTimeoutAlarm(a, pkg));
			}
		}
	}

	private static boolean hasTimeoutAlarm(Context c, String pkg) {
		// Matches scheduled alarms by the packageName extra of each PendingIntent's saved intent.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (pkg.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("packageName"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void noUsageAccessNoLoginAndARefusedApk() {
		String user = TestSupport.newUser();
		DownloadTasksActivity a = open(DownloadTasksActivity.class, false);
		// Without usage access the button opens PackageUsageDialog instead of starting the task.
		tap(a, "1001", true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.bralevo.shiwan.dialog.PackageUsageDialog);
		usageAccess(true);
		KoalaApplication.getInstance().getUserInfo().loggedIn = false;
		tap(a, "1001", true);
		assertEquals(a.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		KoalaApplication.getInstance().getUserInfo().loggedIn = true;
		idle(1);
		// With login off no request is sent, so after a second the server status is still 0.
		assertEquals(0, TestSupport.server().taskStatus(user, "1001"));

		// the stand-in answers 404 for this APK: reported, task row removed, row back to download;
		// with no icon the download starts all the same and the dialog closes
		row(a, "1003").ad_icon = "";
		tap(a, "1003", true);
		TestSupport.waitFor("failure toast", () -> ("悦听音乐" + a.getString(R.string.download_error)).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(TaskDbUtils.queryTask(a, "com.example.music"));
		// After the failure the row's URL is no longer marked as downloading.
		assertFalse(AppUpdateDownloader.isDownloading(row(a, "1003").ad_download));
		TestSupport.waitFor("row to download", () -> a.getString(R.string.btn_state_download).equals(row(a, "1003").state));
		assertEquals(1, TestSupport.server().taskStatus(user, "1003"));

		// the same from the details, after an earlier attempt got to 45%: the label stays at start
		tap(a, "1003", false);
		TextView state = details(a);
		// A saved progress of 45 stands for an earlier partial attempt before the details button
		// is clicked.
		DownloadDao.saveProgress(a, "1003", 45);
		// Reset so the wait below sees only the toast from this click.
		ShadowToast.reset();
		state.performClick();
		TestSupport.waitFor("failure toast", () -> ShadowToast.shownToastCount() > 0);
		idle(3);
		assertEquals(a.getString(R.string.ad_task_start), state.getText().toString());
	}
}
