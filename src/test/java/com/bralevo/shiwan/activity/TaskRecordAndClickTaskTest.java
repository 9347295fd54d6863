/*
 * Covers TaskRecordActivity, which lists an unfinished group first and then finished tasks grouped
 * by month, and ClickTaskActivity, opened from the last home entry. doneOnServer() moves an ad
 * from claimed to done through the app's own API calls, waiting after each step. rows() opens a
 * fresh record screen, waits for the no-more footer, renders every row of the wrapped adapter, and
 * collects group titles and task names. The click-task tests feed links from the click-task page
 * straight to the WebView client and pass the screen's result back to HomeActivity, where the
 * reward is credited.
 */
package com.bralevo.shiwan.activity;

import static com.bralevo.shiwan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.bralevo.shiwan.*;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.*;
import com.bralevo.shiwan.receiver.AppListenerReceiver;
import com.bralevo.shiwan.task.*;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.widget.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.*;

/** The task record and the click task. */
@RunWith(AppTestRunner.class)
public class TaskRecordAndClickTaskTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	private void doneOnServer(String user, String adId) {
		AdInfo ad = new AdInfo();
		ad.ad_id = adId;
		AppTask task = new AppTask();
		task.taskId = adId;
		task.status = 6;
		ApiRequests.startTask(app, ad, null);
		// Each reply is awaited before the next call, so the commit never reaches the server ahead
		// of the claim; the server must report 1 after the claim and the committed status after
		// the commit.
		waitFor("claim", () -> server().taskStatus(user, adId) == 1);
		ApiRequests.commitTaskStatus(app, task, null);
		waitFor("done", () -> server().taskStatus(user, adId) == 6);
	}

	/** The record's rows once its history is loaded; texts gets their group titles and names. */
	private List<View> rows(List<String> texts) {
		TaskRecordActivity screen = Robolectric.buildActivity(TaskRecordActivity.class).setup().get();
		TextView noMore = screen.findViewById(R.id.tv_no_more);
		waitFor("history loaded", () -> noMore.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.no_more), noMore.getText().toString());
		ListView list = screen.findViewById(R.id.lv_records);
		// The list wraps its adapter in a HeaderViewListAdapter for the footer; reading the inner
		// adapter leaves the footer out.
		BaseAdapter groups = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < groups.getCount(); i++) {
			rows.add(groups.getView(i, null, list));
			// A null item marks a group title row, whose text is in tv_title; other rows are
			// tasks, named in tv_name.
			texts.add(((TextView) rows.get(i).findViewById(groups.getItem(i) == null ? R.id.tv_title : R.id.tv_name)).getText().toString());
		}
		return rows;
	}

	@Test
	public void recordShowsTheUnfinishedTaskFirstThenTheHistoryByMonthAndItsActionInstallsThenContinues() {
		String user = newUser();
		// Forty days is longer than any month, so ad 1001 always lands in an earlier month's
		// group; the date is restored in finally even on failure.
		server().addDays(-40);
		try {
			doneOnServer(user, "1001");
		} finally {
			server().addDays(40);
		}
		doneOnServer(user, "1002");
		// The helper leaves task 2002 downloaded but unfinished for package com.example.news.
		AppTask task = TrialTaskTest.downloaded(user, "2002", "com.example.news", 2, 60000);

		List<String> texts = new ArrayList<>();
		List<View> rows = rows(texts);
		LocalDate before = LocalDate.now().minusDays(40);
		String all = String.join(",", texts);
		// Joining the texts lets the order be checked on one string: the unfinished title first,
		// task 2002 before this month's group, and the older month with its task last.
		assertTrue(all, all.startsWith("未完成,") && all.indexOf("应用2002") < all.indexOf("本月"));
		// The older title is built from the same date 40 days back, e.g. a date in month 3 gives
		// the year followed by "年3月".
		assertTrue(all, all.endsWith(",本月,天天天气," + before.getYear() + "年" + before.getMonthValue() + "月,好读小说"));
		View done = rows.get(texts.lastIndexOf("天天天气"));
		// A finished row shows its income and no action.
		assertEquals("+0.80元", ((TextView) done.findViewById(R.id.tv_income)).getText().toString());
		assertEquals(View.GONE, done.findViewById(R.id.tv_action).getVisibility());

		assertEquals("试玩2002", ((TextView) rows.get(texts.indexOf("应用2002")).findViewById(R.id.tv_date)).getText().toString());
		// downloaded: the action opens the installer on the APK
		shadowOf(app).clearNextStartedActivities();
		rows.get(texts.indexOf("应用2002")).findViewById(R.id.tv_action).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);

		// installed and started: the action continues it
		new AppListenerReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + task.packageName)));
		waitFor("started", () -> TaskDbUtils.queryTask(app, task.packageName).status == 5);
		// Cleared so the next started service read comes from the action click.
		shadowOf(app).clearStartedServices();
		texts.clear();
		// A new record screen is rendered so the action reflects the task's new status.
		rows(texts).get(texts.indexOf("应用2002")).findViewById(R.id.tv_action).performClick();
		assertEquals(TaskListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aLaterPageJoinsTheMonthShown() {
		String user = newUser();
		doneOnServer(user, "1002");
		doneOnServer(user, "1003");
		ActivityController<TaskRecordActivity> record = Robolectric.buildActivity(TaskRecordActivity.class);
		// Set before create so the first load asks for a single item and the second done task
		// needs a second page.
		record.get().pageSize = 1; // the stand-in has fewer ads than a page of 10
		PinnedHeaderListView list = record.create().get().findViewById(R.id.lv_records); // not yet drawn: only the scroll below asks for page 2
		waitFor("first page", () -> list.getAdapter().getCount() == 3);
		// The scroll reports the last of 3 items visible, which is what asks for the next page.
		// The new task joins the month group already shown, so the count grows by one row rather
		// than by a new title and a task.
		nextPage(list, () -> list.onScroll(list, 0, 3, 3));
		assertEquals(4, list.getAdapter().getCount());
	}

	/** Opens the click task from its home entry (the last), opens the link as its page would, then goes back home. */
	@SuppressWarnings("deprecation")
	private ClickTaskActivity click(HomeActivity home, String link, boolean answered) {
		ListView entries = home.findViewById(R.id.lv_home_entries);
		// The position and the id are both the last index, which is the click-task entry.
		entries.performItemClick(null, entries.getCount() - 1, entries.getCount() - 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		ClickTaskActivity screen = Robolectric.buildActivity(ClickTaskActivity.class, started).setup().get();
		WebView web = screen.findViewById(R.id.webview);
		assertEquals(app.getString(R.string.click_task_url), shadowOf(web).getLastLoadedUrl());
		// Calling the WebView client directly acts as if the page had navigated to the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		if (answered) {
			// Result code 1004 is awaited only when a rewarding reply is expected; otherwise the
			// screen is finished at once with whatever result it holds.
			waitFor("answer", () -> shadowOf(screen).getResultCode() == 1004);
		}
		screen.finish();
		// Handing the result back by hand runs HomeActivity's result handling, which the toast and
		// balance checks rely on.
		shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	@Test
	public void keywordLinkFromTheHomeEntryEarnsTheClickRewardOnceThatDayUpToTheDailyLimit() {
		String user = newUser();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		List<String> links = new ArrayList<>();
		// The links come from the same page the screen loads, fetched with HttpUtils; the first
		// must contain the keyword and the last must not.
		Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(HttpUtils.get(app.getString(R.string.click_task_url)));
		while (href.find()) {
			links.add(href.group(1));
		}
		String keyword = app.getString(R.string.click_task_keyword);
		String ad = links.get(0), other = links.get(links.size() - 1);
		assertTrue(links.toString(), ad.contains(keyword) && !other.contains(keyword));

		ClickTaskActivity screen = click(home, other, false);
		assertEquals(app.getString(R.string.home_entry_click_task), ((TextView) screen.findViewById(R.id.tv_activity_title)).getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		click(home, ad, true);
		assertEquals("+0.02元", ShadowToast.getTextOfLatestToast());
		assertEquals(0.02, server().balance(user), 0.001);
		TextView balance = home.findViewById(R.id.tv_current_money);
		waitFor("balance on home", () -> balance.getText().toString().equals("0.02"));

		// the same link again that day earns nothing
		assertEquals(Activity.RESULT_CANCELED, shadowOf(click(home, ad, false)).getResultCode());
		// The stored count stays at 1 after the repeat, so the refused click is not counted.
		assertEquals(1, Prefs.getInt(app, "click_int", 0));
		assertEquals(0.02, server().balance(user), 0.001);

		// past the server's daily limit of 20, home shows its refusal
		for (int i = 2; i <= 20; i++) {
			click(home, ad + "?" + i, true);
		}
		click(home, ad + "?21", true);
		assertEquals("今日点击任务已达上限", ShadowToast.getTextOfLatestToast());
		assertEquals(0.40, server().balance(user), 0.001);
	}
}
