/*
 * Exercises SignActivity against the test server. open() builds the screen and polls until the
 * sign button shows the expected label, which reflects the state loaded on opening. The first test
 * signs in while the previous month is shown, then checks the success dialog, the counters, the
 * credited balance and today's calendar mark, then reopens the screen and moves the server a day
 * ahead. The second signs in from one of two open screens and expects the other's attempt to be
 * refused. marked() reads SignCalendar's private marks map by reflection, keyed by date strings.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.dialog.SignRuleDialog;
import com.bralevo.shiwan.dialog.SignSucceedDialog;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.widget.SignCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/** The daily sign-in screen against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class SignActivityTest {

	private static String text(SignActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens the screen and waits for the sign state the stand-in gives on opening. */
	private static SignActivity open(final String button) {
		final SignActivity screen = Robolectric.buildActivity(SignActivity.class).setup().get();
		// The wait ends when the label matches, and fails inside waitFor if it never does.
		TestSupport.waitFor("sign state", () -> button.equals(text(screen, R.id.sing_button)));
		return screen;
	}

	private static boolean marked(SignActivity screen, String date) throws Exception {
		// marks is private, so it is read by reflection; its keys are date strings in the
		// DateUtils format used for today.
		Field marks = SignCalendar.class.getDeclaredField("marks");
		marks.setAccessible(true);
		return ((Map<?, ?>) marks.get(screen.findViewById(R.id.sc_main))).containsKey(date);
	}

	@Test
	public void signInFromLastMonthsPageMarksTodayAndCreditsTheReward() throws Exception {
		String user = TestSupport.newUser();
		String today = DateUtils.dateFormat().format(new Date());
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1: index 0 gives "1月". Adding -1 month in
		// January rolls back to December of the previous year.
		String thisMonth = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月";
		now.add(Calendar.MONTH, -1);
		String lastMonth = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月";

		final SignActivity screen = open("签到+0.05");
		assertEquals("累计签到0次", text(screen, R.id.tv_total_day));
		assertEquals("连续签到15次（0/15）", text(screen, R.id.tv_sign_count));
		assertEquals(thisMonth, text(screen, R.id.sing_act_time));
		screen.findViewById(R.id.tv_withdrawals_instruction).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SignRuleDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// Sign in while last month is on screen: today is still stored under today's month.
		screen.findViewById(R.id.last_month_button_left).performClick();
		assertEquals(lastMonth, text(screen, R.id.sing_act_time));
		// After one step back the left arrow is expected to be hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.last_month_button_left).getVisibility());
		final View button = screen.findViewById(R.id.sing_button);
		button.performClick();
		// The button turns disabled as soon as it is clicked, before the server answers, and must
		// stay disabled after success.
		assertFalse(button.isEnabled());
		TestSupport.waitFor("success dialog", () -> ShadowDialog.getLatestDialog() instanceof SignSucceedDialog);
		Dialog succeed = ShadowDialog.getLatestDialog();
		assertEquals("0.05", ((TextView) succeed.findViewById(R.id.tv_price)).getText().toString());
		assertEquals("已签到", text(screen, R.id.sing_button));
		assertFalse(button.isEnabled());
		assertEquals("累计签到1次", text(screen, R.id.tv_total_day));
		assertEquals("连续签到15次（1/15）", text(screen, R.id.tv_sign_count));
		// Compared with a small tolerance because the balance is a double.
		assertEquals(0.05, TestSupport.server().balance(user), 1e-9);
		screen.findViewById(R.id.last_month_button_right).performClick();
		assertEquals(thisMonth, text(screen, R.id.sing_act_time));
		// Back on this month, today must be marked even though the sign-in happened while last
		// month was shown.
		assertTrue(marked(screen, today));

		SignActivity again = open("已签到");
		assertFalse(again.findViewById(R.id.sing_button).isEnabled());
		assertEquals("累计签到1次", text(again, R.id.tv_total_day));
		assertTrue(marked(again, today));

		// the next day, the cached signed task is replaced by the unsigned one and the button follows it
		TestSupport.server().addDays(1);
		try {
			assertTrue(open("签到+0.05").findViewById(R.id.sing_button).isEnabled());
		} finally {
			// Restoring the server date in finally keeps later tests on the real day even when the
			// assertion fails.
			TestSupport.server().addDays(-1);
		}
	}

	@Test
	public void secondSignInTheSameDayIsRefusedAndTheButtonComesBack() {
		String user = TestSupport.newUser();
		// Both screens load the unsigned state before either signs in, so the stale one still
		// offers the button.
		SignActivity stale = open("签到+0.05");
		SignActivity other = open("签到+0.05");
		other.findViewById(R.id.sing_button).performClick();
		TestSupport.waitFor("first sign-in", () -> ShadowDialog.getLatestDialog() instanceof SignSucceedDialog);

		final View button = stale.findViewById(R.id.sing_button);
		button.performClick();
		assertFalse(button.isEnabled());
		// After the refusal the button is enabled again and a network-error toast is shown, while
		// the balance stays at a single reward.
		TestSupport.waitFor("refusal", () -> button.isEnabled());
		assertEquals(stale.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0.05, TestSupport.server().balance(user), 1e-9);
	}
}
