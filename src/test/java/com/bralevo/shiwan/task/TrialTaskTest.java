package com.bralevo.shiwan.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.receiver.AppListenerReceiver;
import com.bralevo.shiwan.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Trial tracking, the install listener and the timeout alarm, against the stand-in. */
@RunWith(AppTestRunner.class)
public class TrialTaskTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/** Claims a catalogue ad and downloads it as the task lists do (the ad's time set small): the local task is then 3. */
	public static AppTask downloaded(String adId, String pkg, int op, long taskTime) {
		final KoalaApplication app = KoalaApplication.getInstance();
		AdInfo ad = new AdInfo();
		ad.ad_id = adId;
		ad.ad_op_type = op;
		ad.ad_packname = pkg;
		ad.ad_name = "应用" + adId;
		ad.ad_tip = "试玩" + adId;
		ad.ad_download = "http://assets.example/apk/" + pkg + ".apk";
		ad.ad_task_time = taskTime;
		ad.trackingUrls.put(1006, new ArrayList<>(Collections.singletonList("http://api.tasks.example/track/install/" + adId)));
		final AtomicReference<String> claimed = new AtomicReference<>();
		ApiRequests.startTask(app, ad, new ApiRequests.StartTaskCallback() {
			public void onSuccess() {
				claimed.set("ok");
			}

			public void onFailure(String info) {
				claimed.set(info);
			}
		});
		TestSupport.waitFor("claim", () -> claimed.get() != null);
		assertEquals("ok", claimed.get());
		AppUpdateDownloader downloader = new AppUpdateDownloader(app);
		downloader.setAdInfo(ad);
		downloader.initNotification();
		downloader.startDownload();
		TestSupport.waitFor("download", () -> TaskDbUtils.queryTask(app, pkg).status == 3);
		return TaskDbUtils.queryTask(app, pkg);
	}

	private void inFront(String pkg, long order) {
		UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
				.setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(order).build();
		stats.mLastEvent = 1;
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
	}

	/** Moves the clock on (the tracker ticks each second) and hands the next tip to the tips service; returns its state. */
	private int tick(TaskTipsService tips, int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AtomicReference<Intent> tip = new AtomicReference<>();
		TestSupport.waitFor("tip", () -> {
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(TaskTipsService.class.getName())) tip.set(i);
			return tip.get() != null;
		});
		tips.onStartCommand(tip.get(), 0, 1);
		// Robolectric cannot run a view animation on a window's root view: the overlay's slide-in is cleared
		for (View v : windowViews()) v.getViewTreeObserver().addOnGlobalLayoutListener(v::clearAnimation);
		return tip.get().getIntExtra("state", -1);
	}

	private List<View> windowViews() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private String overlayText() {
		View overlay = windowViews().get(0);
		return ((TextView) overlay.findViewById(R.id.tv_title)).getText() + "|" + ((TextView) overlay.findViewById(R.id.tv_second)).getText();
	}

	private String notificationText(String appName) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(appName.hashCode());
		if (n == null) return null;
		View v = n.contentView.apply(app, new FrameLayout(app));
		return ((TextView) v.findViewById(R.id.tv_title)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_second)).getText();
	}

	@Test
	public void startedTaskWithItsAppInFrontIsCreditedAfterItsTime() {
		String user = TestSupport.newUser();
		AppTask task = downloaded("2001", "com.example.shop", 2, 3000);
		long score = Prefs.getLong2(app, "me_score");
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		inFront(task.packageName, 1);
		shadowOf(app).clearStartedServices();

		app.getDownloadHelper().startTask(app, task);
		Intent listener = shadowOf(app).getNextStartedService();
		assertEquals(TaskListenerService.class.getName(), listener.getComponent().getClassName());
		TestSupport.waitFor("status 5 on the stand-in", () -> TestSupport.server().taskStatus(user, "2001") == 5);
		assertEquals(5, TaskDbUtils.queryTask(app, task.packageName).status);

		Robolectric.buildService(TaskListenerService.class, listener).create().startCommand(0, 1);
		TaskTipsService tips = Robolectric.buildService(TaskTipsService.class).create().get();
		assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 0));
		assertEquals("正在试玩应用[应用2001]|剩余试玩时间3秒", overlayText());
		assertEquals("正在试玩应用[应用2001]|剩余试玩时间3秒", notificationText("应用2001"));
		TestSupport.waitFor("1 s counted", () -> TaskDbUtils.queryTask(app, task.packageName).finishTime == 1000);

		// another app in front: the trial pauses, and that second is not counted
		inFront("com.other.app", 2);
		assertEquals(TaskTipsService.STATE_PAUSED, tick(tips, 1000));
		assertEquals("应用[应用2001]关闭,试玩暂停|剩余试玩时间2秒", notificationText("应用2001"));
		inFront(task.packageName, 3);
		assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 1000));
		assertEquals("正在试玩应用[应用2001]|剩余试玩时间2秒", overlayText());
		TestSupport.waitFor("2 s counted", () -> TaskDbUtils.queryTask(app, task.packageName).finishTime == 2000);
		assertEquals(TaskTipsService.STATE_RUNNING, tick(tips, 1000));
		assertEquals(TaskTipsService.STATE_COMPLETED, tick(tips, 0));

		assertEquals("[应用2001]任务已完成|点击返回示例应用继续做任务", overlayText());
		assertNull(notificationText("应用2001"));
		assertEquals(6, TaskDbUtils.queryTask(app, task.packageName).status);
		assertEquals(6, TestSupport.server().taskStatus(user, "2001"));
		assertEquals(2.10, TestSupport.server().balance(user), 0.001);
		assertEquals(score + 1, Prefs.getLong2(app, "me_score"));
		assertEquals(7, TaskDbUtils.querySignTask(app, task.packageName).signMaxCount);

		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals("试玩2001", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
		assertEquals("", Prefs.getString2(app, "task_complete_packageName"));
	}

	@Test
	public void installOfADownloadedTasksAppStartsItAndSendsItsTracking() {
		String user = TestSupport.newUser();
		AppTask task = downloaded("1002", "com.example.weather", 1, 60000);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);
		shadowOf(app).clearStartedServices();

		// the system delivers it to the receiver the manifest declares for it
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.packageName));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(AppListenerReceiver.class.getName(), receivers.get(0).activityInfo.name);
		new AppListenerReceiver().onReceive(app, added);
		TestSupport.waitFor("status 5 on the stand-in", () -> TestSupport.server().taskStatus(user, "1002") == 5);
		assertEquals(5, TaskDbUtils.queryTask(app, task.packageName).status);
		assertEquals(TaskListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		TestSupport.waitFor("install tracking", () -> TestSupport.server().hits("http://api.tasks.example/track/install/1002") == 1
				&& Prefs.getStringList(app, "intall_track_" + task.packageName).isEmpty());
	}

	@Test
	public void afterThirtyMinutesTheAlarmMarksTheTaskFourAndALateInstallDoesNotStartIt() {
		String user = TestSupport.newUser();
		AppTask task = downloaded("1001", "com.example.reader", 1, 60000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		assertEquals(alarm.getTriggerAtMs(), System.currentTimeMillis());
		alarms.fireAlarm(alarm);
		TestSupport.waitFor("status 4 on the stand-in", () -> TestSupport.server().taskStatus(user, "1001") == 4);
		assertEquals(4, TaskDbUtils.queryTask(app, task.packageName).status);

		new AppListenerReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.packageName)));
		TestSupport.waitFor("install tracking", () -> TestSupport.server().hits("http://api.tasks.example/track/install/1001") == 1);
		assertEquals(4, TaskDbUtils.queryTask(app, task.packageName).status);
	}
}
