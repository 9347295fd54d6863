/*
 * Drives ApprenticeActivity through an invite-code bind in one test. An empty code and an unknown
 * code are each refused with a toast. A real code from a newly made master then opens
 * ApprenticeSuccessDialog, and confirming it shows the master row, finishes the screen with result
 * 4002 and credits 1.00 to the apprentice's server balance. The apprentice is created after the
 * master, so it is the user the screen acts for.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.dialog.ApprenticeSuccessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Binding to a master by invite code on ApprenticeActivity. */
@RunWith(AppTestRunner.class)
public class ApprenticeActivityTest {

	@Test
	public void secondUserBindsToTheFirstUsersInviteCode() {
		String code = TestSupport.server().inviteCode(TestSupport.newUser());
		String apprentice = TestSupport.newUser();
		ApprenticeActivity screen = Robolectric.buildActivity(ApprenticeActivity.class).setup().get();
		EditText input = screen.findViewById(R.id.edittext);
		View confirm = screen.findViewById(R.id.button_view);
		// Before any bind the master row is GONE; it must become VISIBLE once the bind succeeds.
		assertEquals(View.GONE, screen.findViewById(R.id.master_worker).getVisibility());

		confirm.performClick();
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());

		input.setText("NOSUCH");
		confirm.performClick();
		// The refusal of an unknown code arrives asynchronously, so the toast is polled.
		// Afterwards the button must be enabled again and no reward paid.
		TestSupport.waitFor("refusal", () -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(confirm.isEnabled());
		assertEquals(0.0, TestSupport.server().balance(apprentice), 0.001);

		input.setText(code);
		confirm.performClick();
		TestSupport.waitFor("success dialog", () -> ShadowDialog.getLatestDialog() instanceof ApprenticeSuccessDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_right).performClick();
		// One second of main-looper time lets the dialog's confirm update the screen and finish
		// it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(View.VISIBLE, screen.findViewById(R.id.master_worker).getVisibility());
		// The master's name is shown as 用户 followed by the invite code, e.g. 用户ABC123.
		assertEquals("用户" + code, ((TextView) screen.findViewById(R.id.master_worker_name)).getText().toString());
		assertTrue(screen.isFinishing());
		assertEquals(4002, shadowOf(screen).getResultCode());
		// The stand-in credits the bind reward to the apprentice.
		assertEquals(1.00, TestSupport.server().balance(apprentice), 0.001);

		// Opened again, the screen shows the master and leads to the notes page.
		screen = Robolectric.buildActivity(ApprenticeActivity.class).setup().get();
		// A fresh instance starts with the master row shown, so the bind is read back rather than
		// carried over from the first instance.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.master_worker).getVisibility());
		screen.findViewById(R.id.iv_explain).performClick();
		assertEquals(ExplainMasterAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
