/*
 * Starts HomeActivity through the app's launch intent and checks which user it signs in as and
 * what it shows. The first test sets a random ANDROID_ID and earns a sign-in reward for that id
 * through ApiRequests.joinUserSign. It then clears userId, so the launch itself must adopt the
 * device id. Next it swipes the withdraw button into view, taps every home entry in order, and
 * sends result 4001 back to finish the home screen. The second test makes a fresh user with an
 * empty masterCode, so the invite dialog appears at launch, and binds through it.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.UserInfo2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/** The launcher: identity, the balance on the Withdrawals tab, the entries, the invite-code dialog. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/**
	 * Also checks that the launcher entry is HomeActivity, so the tests open the same screen a
	 * user would.
	 */
	private HomeActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	/** A finger drags up across the area, from near its bottom to near its top, and lifts. */
	private static void swipeUp(View area) {
		int[] at = new int[2];
		area.getLocationInWindow(at);
		// The drag runs along the area's horizontal middle, from 10 px above its bottom edge to 10
		// px below its top, in window coordinates.
		float x = at[0] + area.getWidth() / 2f, from = at[1] + area.getHeight() - 10, to = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		// Events go to the root view so normal touch dispatch picks the scrolling container.
		View window = area.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		// Ten MOVE steps 20 ms apart cover the distance evenly, with step 5 at halfway; UP follows
		// at 220 ms.
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, to, 0));
		// Two seconds of looper time let any scroll or fling settle before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void startsAsTheDeviceUserShowsTheBalanceAndOpensEveryEntry() {
		TestSupport.server();
		String deviceId = "dev" + UUID.randomUUID().toString().substring(0, 8);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// The device user earns a daily sign-in reward before the home screen opens.
		app.getUserInfo().userId = deviceId;
		// A one-element array lets the anonymous callback return either the reward or the failure
		// message; waiting for non-null covers both.
		final String[] reward = new String[1];
		ApiRequests.joinUserSign(app, new ApiRequests.UserSignCallback() {
			public void onSuccess(String r) {
				reward[0] = r;
			}

			public void onFailure(String msg) {
				reward[0] = msg;
			}
		});
		TestSupport.waitFor("sign-in", () -> reward[0] != null);
		// Cleared so the launch must choose the user id itself.
		app.getUserInfo().userId = "";

		final HomeActivity home = launch();
		assertEquals(deviceId, UserInfo2.loadUserId(app));
		assertEquals(deviceId, app.getUserInfo().userId);
		assertTrue(app.getUserInfo().loggedIn);
		// Two decimals, to match how the tab shows the balance.
		final String balance = String.format("%.2f", TestSupport.server().balance(deviceId));
		TestSupport.waitFor("balance on the tab", () -> ((TextView) home.findViewById(R.id.tv_current_money))
				.getText().toString().contains(balance));

		// 立即提现 is below the tab's fold: a swipe up on the tab brings it on screen, and it is tapped
		View withdraw = home.findViewById(R.id.btn_withdrawals);
		Rect shown = new Rect();
		// false means the button starts fully off screen.
		assertFalse(withdraw.getGlobalVisibleRect(shown));
		swipeUp(home.findViewById(R.id.fl_home_content));
		assertTrue(withdraw.getGlobalVisibleRect(shown));
		// The whole height must be visible, not just an edge.
		assertEquals(withdraw.getHeight(), shown.height());
		withdraw.performClick();
		assertEquals(WithdrawalsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The saved id wins over the device id on the next start.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
		// A second launch with a different ANDROID_ID still uses the saved id.
		launch();
		assertEquals(deviceId, app.getUserInfo().userId);

		// The order matches the entry positions 0 to 9.
		Class<?>[] screens = {DownloadTasksActivity.class, CpdTasksActivity.class, SignActivity.class,
				TaskRecordActivity.class, RankListActivity.class, PersonalInformationActivity.class,
				SettingsActivity.class, FAQActivity.class, MoneyTutorialActivity.class, ApprenticeActivity.class};
		ListView entries = (ListView) home.findViewById(R.id.lv_home_entries);
		for (int i = 0; i < screens.length; i++) {
			// The click passes a null view, so only the position picks the screen.
			entries.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// 4001 is the result PersonalInformationActivity returns on logout; receiving it finishes
		// the home screen.
		shadowOf(home).receiveResult(new Intent(app, PersonalInformationActivity.class), 4001, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void invitedUserBindsThroughTheRedEnvelopeDialog() {
		String master = TestSupport.newUser();
		String code = TestSupport.server().inviteCode(master);
		TestSupport.newUser();
		// An empty masterCode is what brings up the invite dialog at launch.
		app.getUserInfo().masterCode = "";

		HomeActivity home = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_get).performClick();
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.et_invite_code)).setText(code);
		dialog.findViewById(R.id.btn_get).performClick();
		final TextView score = (TextView) home.findViewById(R.id.tv_score);
		// The bind raises the score to 1 and the balance to 1.00; both update asynchronously, so
		// each is polled.
		TestSupport.waitFor("score after the bind", () -> score.getText().toString().equals("积分：1"));
		TextView balance = (TextView) home.findViewById(R.id.tv_current_money);
		TestSupport.waitFor("balance after the bind", () -> balance.getText().toString().contains("1.00"));
		assertEquals(code, app.getUserInfo().masterCode);
	}
}
