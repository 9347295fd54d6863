/*
 * Smoke tests that fail only if startup throws or no view is created, never on content. Each
 * listed Activity is built through its whole start lifecycle with setup(), checked for a decor
 * view and then torn down. Each Fragment is added to a fresh bare FragmentActivity with commitNow
 * and checked for a created view. All screens share the process-wide KoalaApplication, so user
 * info set before the loop applies to every screen.
 */
package com.bralevo.shiwan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bralevo.shiwan.activity.*;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.fragment.ApprenticeFragment;
import com.bralevo.shiwan.fragment.ApprenticeRankFragment;
import com.bralevo.shiwan.fragment.IncomeRankFragment;
import com.bralevo.shiwan.fragment.WithdrawalsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every Activity that needs no extras, and every Fragment, starts with its layout and resources. */
@RunWith(AppTestRunner.class)
public class ScreensStartTest {

	@Test
	public void everyScreenWithoutExtrasStarts() {
		Class<?>[] screens = {HomeActivity.class, ApprenticeActivity.class,
				ApprenticeTutorialActivity.class, CpdTasksActivity.class,
				DownloadTasksActivity.class, ExplainMasterAct.class, FAQActivity.class, IncomeDetailActivity.class,
				MoneyTutorialActivity.class, PersonalInformationActivity.class, RankListActivity.class,
				SettingsActivity.class, ShowShareActivity.class, SignActivity.class, TaskRecordActivity.class,
				WithdrawalsActivity.class, WithdrawalsDetailActivity.class, WithdrawalsInstructionActivity.class};
		// The withdraw form is opened from the Withdrawals tab once the balance is known.
		KoalaApplication.getInstance().getUserInfo().currentMoney = "0.00";
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
			assertNotNull(screen.getSimpleName(), controller.get().getWindow().getDecorView());
			// Each screen is taken through pause, stop and destroy, so its teardown code runs as
			// well.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void everyFragmentStarts() {
		Fragment[] fragments = {new WithdrawalsFragment(), new ApprenticeFragment(), new IncomeRankFragment(),
				new ApprenticeRankFragment()};
		for (Fragment fragment : fragments) {
			// Each fragment gets its own new host, so no two fragments share a container.
			FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			// commitNow runs the transaction synchronously, so the fragment's view exists on the
			// next line.
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
			assertNotNull(fragment.getView());
			assertFalse(fragment.isDetached());
		}
	}
}
