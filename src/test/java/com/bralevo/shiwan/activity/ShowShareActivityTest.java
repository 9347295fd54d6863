/*
 * Sets up a signed-in user whose invite code has loaded, mounted external storage, and a QQ share
 * activity registered in the package manager, then opens ShowShareActivity. It checks the card's
 * withdrawn total and invite text, and that sharing fails with a toast and no dialog while storage
 * is unmounted. With storage back, the QQ choice in the share dialog must start QQ's share intent
 * pointing at a PNG written under DCIM/Camera. The WeChat choice must only show the not-installed
 * toast.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The invite card: total withdrawn and invite code, saved as a PNG and handed to QQ; WeChat is absent. */
@RunWith(AppTestRunner.class)
public class ShowShareActivityTest {

	@Test
	public void theCardIsSavedAsAPngAndSharedToQQ() throws IOException {
		KoalaApplication app = KoalaApplication.getInstance();
		String code = TestSupport.server().inviteCode(TestSupport.newUser());
		// With no callback given, the test instead polls until the app's user info holds the
		// invite code the server reports.
		ApiRequests.updateMoneyInfo(app, null);
		TestSupport.waitFor("money info", () -> code.equals(app.getUserInfo().inviteCode));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// The folder must not exist yet, so the PNG found in it later was written by this share.
		assertFalse(camera.exists());
		ComponentName qq = new ComponentName(Tencent.QQ_PACKAGE, Tencent.QQ_PACKAGE + ".ShareActivity");
		IntentFilter filter = new IntentFilter(Tencent.ACTION_SHARE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering QQ's share activity with a matching filter lets the share intent resolve in
		// the test.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(qq);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(qq, filter);

		ShowShareActivity card = Robolectric.buildActivity(ShowShareActivity.class).setup().get();
		assertEquals("0.00元", ((TextView) card.findViewById(R.id.tv_total_withdrawals)).getText().toString());
		assertTrue(((TextView) card.findViewById(R.id.tv_download)).getText().toString().contains("输入邀请码 " + code));
		// with no storage to save the card to, the share fails and no share dialog opens
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		card.findViewById(R.id.tv_share).performClick();
		assertEquals(card.getString(R.string.shared_fail), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card.findViewById(R.id.tv_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_to_qq_friend).performClick();
		// Idling the main looper for two seconds lets delayed work after the choice run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent shared = shadowOf(card).getNextStartedActivity();
		assertEquals(Tencent.ACTION_SHARE, shared.getAction());
		assertEquals(Tencent.QQ_PACKAGE, shared.getPackage());
		assertEquals(5, shared.getIntExtra("req_type", 0));
		File png = new File(shared.getStringExtra("imageLocalUrl"));
		assertEquals(camera, png.getParentFile());
		assertTrue(png.getName(), png.getName().endsWith(".png"));
		// ISO-8859-1 maps each of the first four bytes to one character, so byte 0x89 survives and
		// the start of the PNG signature can be compared as a string.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(png.toPath()), 0, 4, StandardCharsets.ISO_8859_1));

		// WeChat is the real SDK; without the WeChat app the card is not sent
		card.findViewById(R.id.tv_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_to_wechat_friend).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(card.getString(R.string.wx_not_install), ShadowToast.getTextOfLatestToast());
		// No activity may be started by the WeChat attempt.
		assertNull(shadowOf(card).getNextStartedActivity());
	}
}
