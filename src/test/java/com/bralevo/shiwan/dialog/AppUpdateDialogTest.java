/*
 * Builds AppUpdateDialog on a plain activity with a counter as the update action. It checks the
 * content text, that the update button fires once and then disables itself, and that the back key
 * closes the dialog only after setDismissable(true). Gravity and status-bar settings are applied
 * before show() and read back from the built views and window.
 */
package com.bralevo.shiwan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The update prompt: its text, the button taken after one update, and whether the back key may close it. */
@RunWith(AppTestRunner.class)
public class AppUpdateDialogTest {

	@Test
	public void updatesOnceAndClosesByBackOnlyWhenDismissable() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final AtomicInteger updates = new AtomicInteger();
		AppUpdateDialog dialog = new AppUpdateDialog(host, updates::incrementAndGet);
		dialog.setContentText("2.0");
		dialog.setDismissable(false);
		// gravity and status bar set after construction reach the dialog already built
		dialog.setGravity(Gravity.BOTTOM);
		dialog.setTransparentStatusBar(false);
		// Child 1 of the root layout is the content panel whose layout params carry the gravity.
		View content = ((ViewGroup) dialog.findViewById(R.id.root_layout)).getChildAt(1);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity);
		assertEquals(0x99000000, dialog.getWindow().getStatusBarColor());
		dialog.show();
		assertEquals("2.0", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		dialog.findViewById(R.id.btn_update).performClick();
		assertEquals(1, updates.get());
		assertFalse(dialog.findViewById(R.id.btn_update).isEnabled());
		dialog.onBackPressed();
		// Idling for a second lets any delayed dismissal run before isShowing is checked, so a
		// late close cannot go unseen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(dialog.isShowing());
		dialog.setDismissable(true);
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
	}
}
