package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The launcher: identity, the balance on the Withdrawals tab, the entries, the invite-code dialog. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	private HomeActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
	}

	@Test
	public void startsAsTheDeviceUserShowsTheBalanceAndOpensEveryEntry() {
		TestSupport.server();
		String deviceId = "dev" + UUID.randomUUID().toString().substring(0, 8);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// The device user earns a daily sign-in reward before the home screen opens.
		app.getUserInfo().phone = deviceId;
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
		app.getUserInfo().phone = "";

		final HomeActivity home = launch();
		assertEquals(deviceId, UserInfo2.loadUserId(app));
		assertEquals(deviceId, app.getUserInfo().phone);
		assertTrue(app.getUserInfo().loggedIn);
		final String balance = String.format("%.2f", TestSupport.server().balance(deviceId));
		TestSupport.waitFor("balance on the tab", () -> ((TextView) home.findViewById(R.id.tv_current_money))
				.getText().toString().contains(balance));

		// The saved id wins over the device id on the next start.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
		launch();
		assertEquals(deviceId, app.getUserInfo().phone);

		Class<?>[] screens = {DownloadTasksActivity.class, CpdTasksActivity.class, SignActivity.class,
				TaskRecordActivity.class, RankListActivity.class, PersonalInformationActivity.class,
				SettingsActivity.class, FAQActivity.class, MoneyTutorialActivity.class, ApprenticeActivity.class};
		ListView entries = (ListView) home.findViewById(R.id.lv_home_entries);
		for (int i = 0; i < screens.length; i++) {
			entries.performItemClick(null, i, i);
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		shadowOf(home).receiveResult(new Intent(app, PersonalInformationActivity.class), 4001, null);
		assertTrue(home.isFinishing());
	}

	@Test
	public void invitedUserBindsThroughTheRedEnvelopeDialog() {
		String master = TestSupport.newUser();
		String code = TestSupport.server().inviteCode(master);
		TestSupport.newUser();
		app.getUserInfo().province = "";

		HomeActivity home = launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_get).performClick();
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.et_invite_code)).setText(code);
		dialog.findViewById(R.id.btn_get).performClick();
		final TextView score = (TextView) home.findViewById(R.id.tv_score);
		TestSupport.waitFor("score after the bind", () -> score.getText().toString().equals("积分：1"));
		TextView balance = (TextView) home.findViewById(R.id.tv_current_money);
		TestSupport.waitFor("balance after the bind", () -> balance.getText().toString().contains("1.00"));
		assertEquals(code, app.getUserInfo().province);
	}
}
