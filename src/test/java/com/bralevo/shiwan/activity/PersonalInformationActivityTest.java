/*
 * Exercises PersonalInformationActivity's profile rows through their dialogs. Phone binding opens
 * a dialog that requests an SMS code; the code is read back with cn.jpush.sms.SMSSDK.lastCode, and
 * a wrong code is formed by appending 0. Other tests edit the nickname, the gender and the avatar,
 * the last through a camera result carrying a bitmap. Logout goes through a confirm dialog whose
 * right button finishes the screen with result 4001 and clears the saved id.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.UserInfo2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

/** The profile: bind a phone, edit nickname, gender and avatar, log out. */
@RunWith(AppTestRunner.class)
public class PersonalInformationActivityTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/**
	 * Each call builds a new instance, which reads whichever user is current at that moment.
	 */
	private static PersonalInformationActivity open() {
		return Robolectric.buildActivity(PersonalInformationActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view of the dialog the last click opened; button dialogs answer once closed. */
	private static void tap(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// One second of looper time lets the dialog close and its answer reach the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the bind dialog, asks for an SMS code and binds with it (or with a wrong one). */
	private static Dialog bind(Activity a, String phone, boolean rightCode) {
		a.findViewById(R.id.ll_phone_layout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_phonenum)).setText(phone);
		d.findViewById(R.id.btn_send).performClick();
		// Idling lets the send request finish before the code is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// lastCode gives the code most recently sent to this number.
		String code = cn.jpush.sms.SMSSDK.lastCode(phone);
		((EditText) d.findViewById(R.id.et_verify_code)).setText(rightCode ? code : code + "0");
		d.findViewById(R.id.btn_bind).performClick();
		// Returns without waiting for the bind, so callers poll for its outcome.
		return d;
	}

	private static String newPhone() {
		// 13 followed by nine zero-padded digits gives 11 digits; nextInt 42 gives 13000000042. A
		// random number keeps earlier runs from having bound it already.
		return "13" + String.format("%09d", new Random().nextInt(1000000000));
	}

	@Test
	public void bindingAPhoneShowsItAndKeepsTheUserId() {
		String userId = TestSupport.newUser();
		final PersonalInformationActivity a = open();
		final String phone = newPhone();
		bind(a, phone, true);
		TestSupport.waitFor("bound phone shown", () -> phone.equals(text(a, R.id.tv_phone)));
		assertEquals(a.getString(R.string.bind_succeed), ShadowToast.getTextOfLatestToast());
		// Binding a phone leaves the user id unchanged.
		assertEquals(userId, app.getUserInfo().userId);
		assertEquals(phone, app.getUserInfo().phone);
	}

	@Test
	public void badNumberWrongCodeAndTakenNumberAreRefused() {
		TestSupport.newUser();
		final PersonalInformationActivity a = open();
		final String phone = newPhone();
		a.findViewById(R.id.ll_phone_layout).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_phonenum)).setText("1380013800");
		tap(R.id.btn_send);
		assertEquals(a.getString(R.string.phonenum_not_match), ShadowToast.getTextOfLatestToast());

		final Dialog d = bind(a, phone, false);
		// The bind button is enabled again once the check answers, which marks the refusal.
		TestSupport.waitFor("code refused", () -> d.findViewById(R.id.btn_bind).isEnabled());
		assertEquals(a.getString(R.string.sms_code_check_error), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.personal_phone_unbind), text(a, R.id.tv_phone));

		// another user has bound the number: the server refuses it for this one
		app.setUserInfo(new UserInfo2());
		TestSupport.newUser();
		bind(open(), phone, true);
		TestSupport.waitFor("first bind", () -> phone.equals(app.getUserInfo().phone));
		app.setUserInfo(new UserInfo2());
		TestSupport.newUser();
		final Dialog d2 = bind(open(), phone, true);
		TestSupport.waitFor("server refusal", () -> d2.findViewById(R.id.btn_bind).isEnabled());
		assertEquals("该手机号已绑定其他账号", ShadowToast.getTextOfLatestToast());
		// The refused user keeps an empty phone.
		assertEquals("", app.getUserInfo().phone);
	}

	@Test
	public void nicknameGenderAndAvatarRowsChangeWhatIsShown() {
		TestSupport.newUser();
		PersonalInformationActivity a = open();
		a.findViewById(R.id.ll_personal_name).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.modify_nickname_edit)).setText("小明");
		tap(R.id.btn_right);
		assertEquals("小明", text(a, R.id.tv_name));
		a.findViewById(R.id.ll_personal_name).performClick();
		// Confirming an empty nickname keeps the old one and shows a toast.
		tap(R.id.btn_right);
		assertEquals("小明", text(a, R.id.tv_name));
		assertEquals("为空保持不变", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.ll_personal_gender).performClick();
		// The left button sets 女 and the right sets 男.
		tap(R.id.btn_left);
		assertEquals("女", text(a, R.id.tv_gender));
		a.findViewById(R.id.ll_personal_gender).performClick();
		tap(R.id.btn_right);
		assertEquals("男", text(a, R.id.tv_gender));

		a.findViewById(R.id.iv_avatar).performClick();
		// The left button of the avatar dialog starts the camera for a result.
		tap(R.id.btn_left);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The photo comes back in the data extra, and the avatar must show that same bitmap.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		ImageView avatar = (ImageView) a.findViewById(R.id.iv_avatar);
		assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(photo));
	}

	@Test
	public void logoutClearsTheSavedIdAndReturns4001() {
		TestSupport.newUser();
		PersonalInformationActivity a = open();
		a.findViewById(R.id.btn_logout).performClick();
		// The left button cancels, so the screen stays open.
		tap(R.id.btn_left);
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_logout).performClick();
		tap(R.id.btn_right);
		assertTrue(a.isFinishing());
		assertEquals(4001, shadowOf(a).getResultCode());
		// Logout clears the stored id as well as the one in memory.
		assertEquals("", UserInfo2.loadUserId(app));
		assertEquals("", app.getUserInfo().userId);
	}
}
