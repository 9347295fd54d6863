/*
 * Follows a trial task from claim to credit. downloaded() claims an ad and runs the real
 * downloader until both the local database and the server hold status 3; the tests then drive the
 * controller, the listener service and the tips service by hand. The foreground app is faked
 * through usage stats, and the main looper's clock is moved so the tracker's one-second ticks run.
 * Each tick reaches the test as a recorded start of TaskTipsService, which tick() passes to a
 * service built by Robolectric. The second test covers the timeout alarm, a stale download file
 * and the install broadcast.
 */
package com.bralevo.shiwan.task;

import static com.bralevo.shiwan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.*;

import com.bralevo.shiwan.*;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.model.*;
import com.bralevo.shiwan.receiver.AppListenerReceiver;
import com.bralevo.shiwan.util.AppConstants;
import com.bralevo.shiwan.util.Md5Utils;
import com.bralevo.shiwan.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** Trial tracking, the install listener and the timeout alarm. */
@RunWith(AppTestRunner.class)
public class TrialTaskTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/** Claims an ad and downloads it as the lists do (its time set small): the local task is then 3. */
	public static AppTask downloaded(String user, String adId, String pkg, int op, long taskTime) {
		KoalaApplication app = KoalaApplication.getInstance();
		AdInfo ad = new AdInfo();
		ad.ad_id = adId;
		ad.ad_op_type = op;
		ad.ad_packname = pkg;
		ad.ad_name = "应用" + adId;
		ad.ad_tip = "试玩" + adId;
		ad.ad_download = "http://assets.example/apk/" + pkg + ".apk";
		ad.ad_task_time = taskTime;
		// The URL under key 1006 is the one the second test expects to be hit exactly once after
		// the install broadcast.
		ad.trackingUrls.put(1006, new ArrayList<>(Arrays.asList("http://api.tasks.example/track/install/" + adId)));
		ApiRequests.startTask(app, ad, null);
		waitFor("claim", () -> server().taskStatus(user, adId) == 1);
		AppUpdateDownloader downloader = new AppUpdateDownloader(app);
		downloader.setAdInfo(ad);
		downloader.initNotification();
		downloader.startDownload();
		// Waits for status 3 both locally and on the server, so the returned row reflects the
		// finished download.
		waitFor("download", () -> TaskDbUtils.queryTask(app, pkg).status == 3 && server().taskStatus(user, adId) == 3);
		return TaskDbUtils.queryTask(app, pkg);
	}

	private void inFront(String pkg, long order) {
		// The newest entry's last-used value (1, 2, 3 in the test) decides which app counts as in
		// front, so each later call overrides the earlier ones.
		UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
				.setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(order).build();
		stats.mLastEvent = 1;
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
	}

	private String nextService() {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	private List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** Moves the clock on (the tracker ticks each second), hands the next tip to the tips service: its state. */
	private int tick(TaskTipsService tips, int ms) {
		// Moves the clock so the tracker's posted ticks run. With 0 ms, only work already due is
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AtomicReference<Intent> tip = new AtomicReference<>();
		// getNextStartedService removes each start it returns. Starts of other services found on
		// the way are dropped, so a test must read the services it needs before ticking.
		waitFor("tip", () -> {
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(TaskTipsService.class.getName())) tip.set(i);
			return tip.get() != null;
		});
		// Robolectric only records service starts, so the intent is delivered to the service by
		// hand.
		tips.onStartCommand(tip.get(), 0, 1);
		// Robolectric cannot animate a window's root view: the overlay's slide-in is cleared
		for (View v : windows()) v.getViewTreeObserver().addOnGlobalLayoutListener(v::clearAnimation);
		// Gives -1 when the tip has no state extra.
		return tip.get().getIntExtra("state", -1);
	}

	private static String texts(View v) {
		return ((TextView) v.findViewById(R.id.tv_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_second)).getText();
	}

	private String notification() {
		// The notification id is the hash of the app name, so only the notification for the trial
		// of ad 2001 is found.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("应用2001".hashCode());
		return n == null ? null : texts(n.contentView.apply(app, new FrameLayout(app)));
	}

	@Test
	public void startedTaskWithItsAppInFrontIsCreditedAfterItsTime() throws Exception {
		String user = newUser();
		AppTask task = downloaded(user, "2001", "com.example.shop", 2, 3000);
		long score = Prefs.getLong(app, "me_score");
		// Without usage-stats access allowed, the foreground app could not be read from usage
		// stats.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		inFront(task.packageName, 1);
		// Cleared so that the next started service is the one startTask starts.
		shadowOf(app).clearStartedServices();

		app.getTaskController().startTask(app, task);
		assertEquals(TaskListenerService.class.getName(), nextService());
		waitFor("status 5 on the stand-in", () -> server().taskStatus(user, "2001") == 5);
		assertEquals(5, TaskDbUtils.queryTask(app, task.packageName).status);

		Robolectric.buildService(TaskListenerService.class).create().startCommand(0, 1);
		TaskTipsService tips = Robolectric.buildService(TaskTipsService.class).create().get();
		assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 0));
		assertEquals("正在试玩应用[应用2001]|剩余试玩时间3秒", texts(windows().get(0)));
		assertEquals("正在试玩应用[应用2001]|剩余试玩时间3秒", notification());
		// finishTime counts milliseconds: 1000 after the first second of the 3000 ms trial.
		waitFor("1 s counted", () -> TaskDbUtils.queryTask(app, task.packageName).finishTime == 1000);
		// another app in front: the trial pauses, and that second is not counted
		inFront("com.other.app", 2);
		// With another app in front the count stays at 1000, so the notification shows 2 seconds
		// left.
		assertEquals(TaskTipsService.STATE_PAUSED, tick(tips, 1000));
		assertEquals("应用[应用2001]关闭,试玩暂停|剩余试玩时间2秒", notification());
		inFront(task.packageName, 3);
		assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 1000));
		waitFor("2 s counted", () -> TaskDbUtils.queryTask(app, task.packageName).finishTime == 2000);
		// the stand-in holds the completion commit while the next tick's thread runs: that tick must not complete it again
		Field backend = server().getClass().getDeclaredField("backend");
		// The server object's backend is locked here. While the test holds it, the completing
		// commit of the tick reaching 3000 ms blocks. One more second and 500 ms give any second
		// tick thread a chance to complete the task again before the lock is released.
		backend.setAccessible(true);
		synchronized (backend.get(server())) {
			assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 1000));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			Thread.sleep(500);
		}
		// After release exactly one completion follows.
		assertEquals(TaskTipsService.STATE_COMPLETED, tick(tips, 0));

		assertEquals("[应用2001]任务已完成|点击返回示例应用继续做任务", texts(windows().get(0)));
		// another app's banner, once closed, stays closed
		Intent other = new Intent().putExtra("show", true).putExtra("appName", "应用B");
		// Start id 2 shows another app's banner. It is closed, and start id 3 with the same intent
		// must not bring it back.
		tips.onStartCommand(other, 0, 2);
		windows().get(0).findViewById(R.id.iv_close).performClick();
		tips.onStartCommand(other, 0, 3);
		assertTrue(windows().isEmpty());
		assertNull(notification());
		assertEquals(6, TaskDbUtils.queryTask(app, task.packageName).status);
		assertEquals(6, server().taskStatus(user, "2001"));
		assertEquals(2.10, server().balance(user), 0.001);
		// Completion adds one to the saved score.
		assertEquals(score + 1, Prefs.getLong(app, "me_score"));
		// Completion also sets up a sign task for the package with up to 7 signs.
		assertEquals(7, TaskDbUtils.querySignTask(app, task.packageName).signMaxCount);

		// A new home screen shows the completion dialog with the ad's tip, and clears the saved
		// package so the dialog is not shown again.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals("试玩2001", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
		assertEquals("", Prefs.getString(app, "task_complete_packageName"));
	}

	@Test
	public void theAlarmMarksATaskFourAfterThirtyMinutesAndAnInstallBeforeStartsItAndSendsItsTracking() throws Exception {
		String user = newUser();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		AppTask late = downloaded(user, "1001", "com.example.reader", 1, 60000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Rounds the alarm delay to whole minutes. Adding 30000 before dividing by 60000 rounds to
		// the nearest minute: a delay of 1,799,990 ms gives (1,799,990 + 30,000) / 60,000 = 30.
		assertEquals(30, (alarm.getTriggerAtMs() - System.currentTimeMillis() + 30000) / 60000);
		alarms.fireAlarm(alarm);
		waitFor("status 4 on the stand-in", () -> server().taskStatus(user, "1001") == 4);
		assertEquals(4, TaskDbUtils.queryTask(app, late.packageName).status);

		// a stale file at the APK's path is dropped and the download tried again
		File stale = new File(AppConstants.DOWNLOAD_DIR, Md5Utils.md5("http://assets.example/apk/com.example.weather.apk"));
		// The stale file is named by the MD5 of the download URL, which is the path the download
		// is expected to find taken.
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] {1});
		AppTask task = downloaded(user, "1002", "com.example.weather", 1, 60000);
		shadowOf(app).clearStartedServices();
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.packageName));
		// First checks that the manifest routes package-added to this receiver, then calls
		// onReceive directly so the handling runs now.
		assertEquals(AppListenerReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
		new AppListenerReceiver().onReceive(app, added);
		waitFor("status 5 on the stand-in", () -> server().taskStatus(user, "1002") == 5);
		assertEquals(5, TaskDbUtils.queryTask(app, task.packageName).status);
		assertEquals(TaskListenerService.class.getName(), nextService());
		// The timeout alarm for this download is gone once its app is installed.
		assertNull(alarms.peekNextScheduledAlarm());
		// One hit and an emptied pending list for the package mean the tracking call was sent once
		// and then dropped from the retry list.
		waitFor("install tracking", () -> server().hits("http://api.tasks.example/track/install/1002") == 1
				&& Prefs.getStringList(app, "intall_track_" + task.packageName).isEmpty());
	}
}
