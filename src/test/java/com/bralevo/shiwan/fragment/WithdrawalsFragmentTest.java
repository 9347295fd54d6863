/*
 * Exercises the withdrawals tab with real server round trips. earn() builds a balance of 10.30 for
 * a fresh user through the API client, openHome waits until the tab shows it, and the tests then
 * open the screens the tab links to and check what they render. The home controller is kept in a
 * field so a test can pause and resume it to make the tab reload. List contents are read by
 * rendering every adapter position and joining the visible texts with '|', so assertions match on
 * substrings of that one string.
 */
package com.bralevo.shiwan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.activity.IncomeDetailActivity;
import com.bralevo.shiwan.activity.WithdrawalsActivity;
import com.bralevo.shiwan.activity.WithdrawalsDetailActivity;
import com.bralevo.shiwan.activity.WithdrawalsInstructionActivity;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.widget.PinnedHeaderListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;

import cn.jpush.sms.SMSSDK;
import server.Server;

/** The Withdrawals tab on the home screen and what it opens: withdraw form, history, income detail. */
@RunWith(AppTestRunner.class)
public class WithdrawalsFragmentTest {

	private static final String PHONE = "13800138000";
	private final KoalaApplication app = KoalaApplication.getInstance();
	private final Server server = TestSupport.server();
	/**
	 * Set by openHome and used afterwards for lifecycle calls; it is null before then.
	 */
	private ActivityController<HomeActivity> home;

	/** Earns 10.30 (the tab's least amount is 10) by the API client: master bound, all tasks, 2 app signs. */
	private String earn() {
		// The master is created first and the earner second, so the API calls below act for the
		// earner, as the waits on user show.
		String masterCode = server.inviteCode(TestSupport.newUser());
		String user = TestSupport.newUser();
		ApiRequests.bindApprentice(app, masterCode, null);
		// Each task is claimed and waited to status 1 on the server, then committed as status 6
		// synchronously. The assert makes a refused commit fail right here rather than as a wrong
		// balance later.
		for (String id : new String[] {"1001", "1002", "1003", "2001", "2002", "7001", "7002", "8001", "8002"}) {
			AdInfo ad = new AdInfo();
			ad.ad_id = id;
			ApiRequests.startTask(app, ad, null);
			TestSupport.waitFor("task " + id + " started", () -> server.taskStatus(user, id) == 1);
			AppTask task = new AppTask();
			task.taskId = id;
			task.status = 6;
			assertTrue(ApiRequests.commitTaskStatusSync(app, task));
		}
		ApiRequests.commitSignTask(app, "2001", null);
		ApiRequests.commitSignTask(app, "2002", null);
		// The balance is a double, so it is compared within 0.001.
		TestSupport.waitFor("10.30 earned", () -> Math.abs(server.balance(user) - 10.30) < 0.001);
		return user;
	}

	private HomeActivity openHome(String balance) {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The wait is on the shown text, not on the server, because the tab fills in only after
		// its own request returns.
		TestSupport.waitFor("balance on the tab", () -> balance.equals(text(home.get(), R.id.tv_current_money)));
		return home.get();
	}

	/** Clicks the view and starts the screen it asked for. */
	private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		from.findViewById(id).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The started component is checked before the screen is built, so a wrong target fails
		// naming both classes.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setText replaces the text in one step, and the view's text watchers still run.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Every text of the list's rows (group headers, items, footer). */
	private static String rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		StringBuilder sb = new StringBuilder();
		// Each row is built afresh with no recycled view, so the text is what the adapter binds at
		// that position, whether or not the list has laid it out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			collect(list.getAdapter().getView(i, null, list), sb);
		}
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Invisible and gone views are skipped together with all their children, so only text a
		// user could see is joined.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('|');
		}
		// The loop condition is false at once for views that are not groups, so leaf views need no
		// separate branch.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	private WithdrawalsActivity fillForm(HomeActivity tab, String name) {
		WithdrawalsActivity form = open(tab, R.id.btn_withdrawals, WithdrawalsActivity.class);
		type(form, R.id.et_withdrawals_name, name);
		type(form, R.id.et_withdrawals_payment, "zs@example.com");
		type(form, R.id.et_withdrawals_phone, PHONE);
		form.findViewById(R.id.btn_send_code).performClick();
		// Idling lets the send-code click finish, so SMSSDK.lastCode can later return the code
		// sent to PHONE.
		shadowOf(Looper.getMainLooper()).idle();
		return form;
	}

	@Test
	public void withdrawFromTheTabThenSeeItInTheHistory() {
		String user = earn();
		HomeActivity tab = openHome("10.30");
		WithdrawalsActivity form = fillForm(tab, "张三");
		// With 10.30 and the first amount picked by default, the form offers 10.
		assertEquals("10元", text(form, R.id.tv_withdrawals_amount));
		// Opening the instructions only checks the link; later steps keep using the form.
		open(form, R.id.tv_withdrawals_instruction, WithdrawalsInstructionActivity.class);
		type(form, R.id.et_withdrawals_verifi_code, SMSSDK.lastCode(PHONE));
		form.findViewById(R.id.btn_withdrawals).performClick();
		TestSupport.waitFor("result", () -> form.findViewById(R.id.ll_withdrawals_result_layout).isShown());
		// 10.30 − 10 = 0.30 is left on the server once the result layout shows.
		assertEquals(0.30, server.balance(user), 0.001);

		// The tab is expected to fetch its summary again on resume; without this it would keep
		// showing 10.30.
		home.pause().resume();
		TestSupport.waitFor("tab updated", () -> "0.30".equals(text(tab, R.id.tv_current_money)));
		// The withdrawn total becomes 10.00, while total income stays at 10.30 even though the
		// balance dropped.
		assertEquals("10.00", text(tab, R.id.tv_total_withdrawals));
		assertEquals("10.30", text(tab, R.id.tv_total_income));

		// the second withdrawal has the account and phone filled in and fixed
		WithdrawalsActivity again = open(tab, R.id.btn_withdrawals, WithdrawalsActivity.class);
		assertEquals("张三", text(again, R.id.et_withdrawals_name));
		assertEquals("zs@example.com", text(again, R.id.et_withdrawals_payment));
		assertEquals(PHONE, text(again, R.id.et_withdrawals_phone));
		assertFalse(again.findViewById(R.id.et_withdrawals_name).isEnabled());

		WithdrawalsDetailActivity history = open(tab, R.id.ll_total_withdrawals, WithdrawalsDetailActivity.class);
		TestSupport.waitFor("history", () -> rows(history, R.id.lv_withdrawals).startsWith("本月|支付宝|"));
		String rows = rows(history, R.id.lv_withdrawals);
		// The message argument prints the whole joined string on failure. The end-of-list footer
		// must be the last row.
		assertTrue(rows, rows.contains("|10.00元|审核中|") && rows.endsWith("|没有更多了|"));
	}

	@Test
	public void theFormRefusesTooMuchAnEmptyNameABadPhoneAndAWrongCode() {
		String user = earn();
		HomeActivity tab = openHome("10.30");
		((GridView) tab.findViewById(R.id.gv_withdrawals_acount)).performItemClick(null, 1, 1);
		// Position 1 of the amount grid is an amount the 10.30 balance cannot cover, so the form
		// opens with its button disabled.
		WithdrawalsActivity tooMuch = open(tab, R.id.btn_withdrawals, WithdrawalsActivity.class);
		assertEquals("余额不足", text(tooMuch, R.id.btn_withdrawals));
		assertFalse(tooMuch.findViewById(R.id.btn_withdrawals).isEnabled());

		((GridView) tab.findViewById(R.id.gv_withdrawals_acount)).performItemClick(null, 0, 0);
		// Position 0 (10) is picked again first, because the choice made on the tab carries into
		// the form it opens.
		WithdrawalsActivity form = fillForm(tab, "");
		String code = SMSSDK.lastCode(PHONE);
		type(form, R.id.et_withdrawals_verifi_code, code);
		form.findViewById(R.id.btn_withdrawals).performClick();
		// An empty name is refused before any request is made, so the toast can be checked at once
		// without waiting.
		assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());

		type(form, R.id.et_withdrawals_name, "张三");
		// Ten digits instead of eleven; this is refused locally in the same way.
		type(form, R.id.et_withdrawals_phone, "1380013800");
		form.findViewById(R.id.btn_withdrawals).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		type(form, R.id.et_withdrawals_phone, PHONE);
		// Picks a code that surely differs from the one sent: if the sent code is 000000, 111111
		// is typed instead.
		type(form, R.id.et_withdrawals_verifi_code, code.equals("000000") ? "111111" : "000000");
		form.findViewById(R.id.btn_withdrawals).performClick();
		TestSupport.waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After a wrong code the button is enabled again, no result shows and no money has been
		// taken.
		assertTrue(form.findViewById(R.id.btn_withdrawals).isEnabled());
		assertFalse(form.findViewById(R.id.ll_withdrawals_result_layout).isShown());
		assertEquals(10.30, server.balance(user), 0.001);

		// the code is accepted, the server refuses a blank name; the code then holds for its phone only
		type(form, R.id.et_withdrawals_name, " ");
		// A single space gets past the form's own empty-name check, so this request reaches the
		// server.
		type(form, R.id.et_withdrawals_verifi_code, code);
		form.findViewById(R.id.btn_withdrawals).performClick();
		TestSupport.waitFor("blank name", () -> "请填写提现账号和姓名".equals(ShadowToast.getTextOfLatestToast()));
		type(form, R.id.et_withdrawals_name, "张三");
		type(form, R.id.et_withdrawals_phone, "13900139000");
		form.findViewById(R.id.btn_withdrawals).performClick();
		// The toast for the other phone has the same text as an earlier one, so the wait is on the
		// button coming back enabled, which marks the reply.
		TestSupport.waitFor("other phone", () -> form.findViewById(R.id.btn_withdrawals).isEnabled());
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(10.30, server.balance(user), 0.001);
		type(form, R.id.et_withdrawals_phone, PHONE);
		form.findViewById(R.id.btn_withdrawals).performClick();
		TestSupport.waitFor("result", () -> form.findViewById(R.id.ll_withdrawals_result_layout).isShown());
	}

	/** The second pages of both histories join the month the first pages show. */
	@Test
	public void bothHistoriesPageIntoTheMonthShown() throws Exception {
		earn();
		// Eleven direct withdrawals of 0.01 each. The first page of each history is expected to
		// hold 12 rows: one month header plus 11 items, which here are the 11 withdrawals, or the
		// 9 tasks and 2 signs from earn.
		for (int i = 0; i < 11; i++) {
			// The request is built the way the client builds it: common params plus the withdrawal
			// fields, AES-encrypted and URL-encoded into info. The responses are not checked.
			JSONObject info = CommonParams.buildCommonParams(app).put("type", 2).put("account", "zs@example.com")
					.put("account_name", "张三").put("withdraw_money", "0.01");
			HttpUtils.get("http://api.rewards.example/api2/moeny_withdraw?info=" + URLEncoder.encode(AesCipher.encrypt(info.toString()), "utf-8"));
		}
		for (Class<? extends Activity> screen : Arrays.asList(IncomeDetailActivity.class, WithdrawalsDetailActivity.class)) {
			// created, not yet drawn: only the scroll below asks for the next page
			PinnedHeaderListView list = (PinnedHeaderListView) Robolectric.buildActivity(screen).create().get().findViewById(
					screen == IncomeDetailActivity.class ? R.id.lv_income : R.id.lv_withdrawals);
			TestSupport.waitFor("first page", () -> list.getAdapter().getCount() == 12);
			// An onScroll with the first item at 0 and 12 of 12 visible tells the list its end is
			// on screen, which is what asks for the next page.
			TestSupport.nextPage(list, () -> list.onScroll(list, 0, 12, 12));
		}
	}

	@Test
	public void theIncomeDetailListsTheEarningsByMonth() {
		String user = TestSupport.newUser();
		AdInfo ad = new AdInfo();
		ad.ad_id = "1002";
		ApiRequests.startTask(app, ad, null);
		TestSupport.waitFor("task started", () -> server.taskStatus(user, "1002") == 1);
		// Only the claim is made and no task is completed, yet the tab is expected to show 0.10,
		// which the income list lists under this month.
		HomeActivity tab = openHome("0.10");
		IncomeDetailActivity detail = open(tab, R.id.ll_total_income, IncomeDetailActivity.class);
		TestSupport.waitFor("income", () -> rows(detail, R.id.lv_income).startsWith("本月|领取任务 天天天气|"));
		assertTrue(rows(detail, R.id.lv_income).endsWith("|+0.10元|没有更多了|"));
	}
}
