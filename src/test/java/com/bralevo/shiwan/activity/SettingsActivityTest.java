/*
 * Checks that SettingsActivity shows the usage-access and overlay permission states as checkboxes,
 * reads them again on resume, and opens the matching system screen for each. The states are
 * changed through Robolectric's app-ops and settings shadows, and a pause and resume makes the
 * screen pick up the change.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.CheckBox;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/** Settings: the usage-access and overlay states, and the system screens that change them. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void showsThePermissionStatesAndOpensTheirSettings() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity a = controller.get();
		CheckBox usage = (CheckBox) a.findViewById(R.id.cb_package_usage_enable);
		CheckBox overlay = (CheckBox) a.findViewById(R.id.cb_alert_window_enable);
		// Starting states under the runner's defaults: usage access granted, overlay not granted.
		assertTrue(usage.isChecked());
		assertFalse(overlay.isChecked());

		AppOpsManager appOps = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.getPackageName(),
				AppOpsManager.MODE_IGNORED);
		ShadowSettings.setCanDrawOverlays(true);
		// The asserts after this depend on the screen reading both states again when it resumes.
		controller.pause().resume();
		assertFalse(usage.isChecked());
		assertTrue(overlay.isChecked());

		a.findViewById(R.id.ll_package_usage_enable).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		a.findViewById(R.id.ll_alert_window_enable).performClick();
		Intent overlaySettings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
		// The overlay screen is opened for this package alone through a package: URI.
		assertEquals("package:" + a.getPackageName(), overlaySettings.getDataString());
	}
}
