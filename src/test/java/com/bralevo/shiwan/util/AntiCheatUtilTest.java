/*
 * Checks that anti-cheat reports are saved to the in-memory Bmob tables. rows() queries a table
 * through the usual BmobQuery API and waits for its main-thread callback. Tables outlive single
 * tests, so counts are compared before and after. The Xposed test installs the installer's
 * package, starts home, expects one new row with the device's ids, and then expects a second start
 * to add nothing.
 */
package com.bralevo.shiwan.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.MultiUser;
import com.bralevo.shiwan.model.XposedUser;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Anti-cheat reports to the Bmob stand-in: an Xposed installer once (from home), a multi-open user. */
@RunWith(AppTestRunner.class)
public class AntiCheatUtilTest {

	private final KoalaApplication app = KoalaApplication.getInstance();

	/** The rows of table XposedUser (xposed) or MultiUser. */
	private static List<?> rows(boolean xposed) {
		// found stays null until the callback runs. A failed query also sets null, so an error
		// leaves the wait unfinished.
		final AtomicReference<List<?>> found = new AtomicReference<>();
		if (xposed) {
			new BmobQuery<XposedUser>().findObjects(new FindListener<XposedUser>() {
				public void done(List<XposedUser> list, BmobException e) {
					found.set(list);
				}
			});
		} else {
			new BmobQuery<MultiUser>().findObjects(new FindListener<MultiUser>() {
				public void done(List<MultiUser> list, BmobException e) {
					found.set(list);
				}
			});
		}
		TestSupport.waitFor("Bmob rows", () -> found.get() != null);
		return found.get();
	}

	@Test
	public void anXposedInstallerIsReportedOnce() {
		TestSupport.newUser();
		PackageInfo xposed = new PackageInfo();
		xposed.packageName = "de.robv.android.xposed.installer";
		shadowOf(app.getPackageManager()).installPackage(xposed);
		final int before = rows(true).size();

		Robolectric.buildActivity(HomeActivity.class).setup();
		// Both the saved flag and the new row are required.
		TestSupport.waitFor("report saved", () -> Prefs.getBoolean(app, "checkXposedUser") && rows(true).size() == before + 1);
		assertEquals(DeviceUtils.getBadIds(app), ((XposedUser) rows(true).get(before)).userid);
		// a second start finds the check done; it waits for the money summary, far longer than that check
		app.getUserInfo().currentMoney = "";
		// currentMoney was cleared just above, so it turns non-empty only once the money summary
		// has loaded, which takes longer than the check. Any repeat report would be saved by then.
		Robolectric.buildActivity(HomeActivity.class).setup();
		TestSupport.waitFor("home loaded again", () -> !app.getUserInfo().currentMoney.isEmpty());
		assertEquals(before + 1, rows(true).size());
	}

	@Test
	public void aMultiOpenUserIsReported() {
		final int before = rows(false).size();
		AntiCheatUtil.saveMultiUser(app);
		TestSupport.waitFor("report saved", () -> rows(false).size() == before + 1);
		// Rows keep insertion order, so index before is the newly saved row.
		assertEquals(DeviceUtils.getBadIds(app), ((MultiUser) rows(false).get(before)).userid);
	}
}
