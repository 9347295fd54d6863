/*
 * Drives the home screen's apprentice tab against the test server. It binds a new user as
 * apprentice to a master's invite code, signs the master in, then checks the grid, the tutorial
 * link, copying the code, the grouped list screen and each share target in turn. bind acts for
 * whoever is signed in, so it has to run before signIn switches to the master. The share steps all
 * reuse the one HomeActivity and each reads the next started activity from its queue, so they
 * depend on running in this order.
 */
package com.bralevo.shiwan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.activity.ApprenticeDetailActivity;
import com.bralevo.shiwan.activity.ApprenticeTutorialActivity;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.model.WithdrawRecord;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The apprentice tab of the home screen: apprentices, invite code, tutorial, list screen, share dialog. */
@RunWith(AppTestRunner.class)
public class ApprenticeFragmentTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/** Binds the signed-in user to the code through the API client. */
	public static void bind(String code) {
		// A one-element array lets the anonymous callback set a flag that the waiting lambda can
		// read. onFailure leaves it false, so a refused bind never satisfies the wait.
		final boolean[] done = new boolean[1];
		ApiRequests.bindApprentice(KoalaApplication.getInstance(), code, new ApiRequests.ApprenticeCallback() {
			public void onSuccess() {
				done[0] = true;
			}

			public void onFailure(String msg) {
			}
		});
		TestSupport.waitFor("bind", () -> done[0]);
	}

	/** Switches the signed-in user, as HomeActivity signs in a saved id. */
	public static void signIn(String id) {
		UserInfo2.saveUserId(KoalaApplication.getInstance(), id);
		// Both the saved id and the in-memory user info are set, so code reading either one sees
		// the same user.
		KoalaApplication.getInstance().getUserInfo().userId = id;
	}

	private String clipboard() {
		// This assumes something has already been copied. With no clip, getPrimaryClip gives null
		// and this line throws.
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private void chooseShare(HomeActivity home, int target) {
		// Opens the share dialog and taps one target in the newest dialog. It then runs the main
		// looper one second ahead, so the toast, started activity or clipboard write that the tap
		// posts is done before the caller checks.
		home.findViewById(R.id.btn_apprentice).performClick();
		ShadowDialog.getLatestDialog().findViewById(target).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void firstUsersTabShowsTheApprenticeCopiesTheCodeAndShares() {
		String master = TestSupport.newUser();
		String code = TestSupport.server().inviteCode(master);
		// This new user is the apprentice, and it stays signed in for the bind below. Its expected
		// display name is the prefix followed by its own invite code.
		String apprenticeName = "用户" + TestSupport.server().inviteCode(TestSupport.newUser());
		bind(code);
		signIn(master);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The invite code appearing in the shared user info shows that the home screen's summary
		// request has returned, so the tab has data to show.
		TestSupport.waitFor("money info", () -> code.equals(app.getUserInfo().inviteCode));
		home.findViewById(R.id.tv_tab_apprentice).performClick();
		GridView[] grid = new GridView[1];
		// The grid is looked up inside the condition because the tab's views may not exist until
		// the click is handled. The wait needs both the view and its adapter.
		TestSupport.waitFor("apprentice grid", () -> (grid[0] = home.findViewById(R.id.gv_apprentice)) != null
				&& grid[0].getAdapter() != null);
		assertEquals(1, grid[0].getAdapter().getCount());
		assertEquals(apprenticeName, ((WithdrawRecord) grid[0].getAdapter().getItem(0)).name);

		home.findViewById(R.id.iv_shoutu).performClick();
		assertEquals(ApprenticeTutorialActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		TextView copyCode = home.findViewById(R.id.btn_copy_invite_code);
		assertTrue(copyCode.getText().toString().contains(code));
		copyCode.performClick();
		assertEquals(code, clipboard());

		// The list screen groups the apprentice under this month.
		home.findViewById(R.id.apprentice_details_button).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		ApprenticeDetailActivity detail = Robolectric.buildActivity(ApprenticeDetailActivity.class, open).setup().get();
		ListView list = detail.findViewById(R.id.lv_apprentices);
		// Adapter position 0 is the month header and position 1 the apprentice, so group headers
		// take up adapter positions of their own.
		assertEquals("本月", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText());
		assertEquals(apprenticeName, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name)).getText());

		// QQ friend goes to the QQ app (not QZone) with the share link.
		ComponentName qq = new ComponentName(Tencent.QQ_PACKAGE, Tencent.QQ_PACKAGE + ".ShareActivity");
		IntentFilter filter = new IntentFilter(Tencent.ACTION_SHARE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering an activity with a matching share filter makes the QQ share intent resolve,
		// so the tap starts an activity that the test can read back.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(qq, filter);
		chooseShare(home, R.id.ll_share_to_qq_friend);
		Intent shared = shadowOf(home).getNextStartedActivity();
		assertEquals(Tencent.ACTION_SHARE, shared.getAction());
		String url = "http://service.example/site/share?user_id=" + master;
		assertEquals(url, shared.getStringExtra("targetUrl"));
		assertFalse(shared.hasExtra("cflag"));

		chooseShare(home, R.id.ll_share_copy_link);
		// Copy link writes title, summary and link on three lines, using the same title and
		// summary the QQ intent carried.
		assertEquals(shared.getStringExtra("title") + "\n" + shared.getStringExtra("summary") + "\n" + url, clipboard());

		chooseShare(home, R.id.ll_share_more);
		Intent sheet = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
		Intent text = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
		// No WeChat app here: the WeChat targets only tell so.
		chooseShare(home, R.id.ll_share_to_wechat_friend);
		assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
		// The WeChat tap starts nothing, so the started-activity queue is empty here.
		assertEquals(null, shadowOf(home).getNextStartedActivity());

		// WeChat present, the share icon unreachable: the request still goes to WeChat, with the default icon
		// (the SDK then logs that this WeChat is not signed as the real one).
		PackageInfo wechat = new PackageInfo();
		// Only a package name and a one-byte signature are installed: enough for the app to be
		// found, while the signature is not the real one.
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[] {new Signature(new byte[] {1})};
		shadowOf(app.getPackageManager()).installPackage(wechat);
		String icon = "http://assets.example/app_icon.png";
		// The icon URL is refused for this step only. The finally block restores it so later
		// requests to the same server get the icon again.
		TestSupport.server().refuse(icon, true);
		try {
			chooseShare(home, R.id.ll_share_to_wechat_friend);
			// Both conditions are needed. A hit on the icon shows the fetch was tried, and the
			// SDK's sendReq log shows the request was still sent without the icon.
			TestSupport.waitFor("WeChat request", () -> TestSupport.server().hits(icon) > 0
					&& ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq")));
		} finally {
			TestSupport.server().refuse(icon, false);
		}
	}
}
