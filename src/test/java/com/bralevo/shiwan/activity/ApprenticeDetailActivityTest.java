/*
 * Checks that both apprentice list screens load more pages after the first:
 * ApprenticeDetailActivity groups rows in a PinnedHeaderListView, and ApprenticeDetailAct uses a
 * LoadMoreListView. One master gets eleven apprentices bound to its code, one more than a page of
 * 10, so a second page holding a single row is needed. The grouped screen is opened signed out to
 * force a failed load and a retry footer, then signed in before the retry. The plain screen is
 * then paged twice with simulated scrolls.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.fragment.ApprenticeFragmentTest;
import com.bralevo.shiwan.model.WithdrawRecord;
import com.bralevo.shiwan.widget.BaseGroupAdapter;
import com.bralevo.shiwan.widget.LoadMoreListView;
import com.bralevo.shiwan.widget.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Both apprentice list screens page /api2/appren_list past its first page of 10. */
@RunWith(AppTestRunner.class)
public class ApprenticeDetailActivityTest {

	/**
	 * Intent with an empty list extra; its target class is set where it is used, to
	 * ApprenticeDetailAct.
	 */
	private final Intent empty = new Intent().putExtra("list", new ArrayList<>());

	@Test
	public void bothListScreensPageThroughElevenApprentices() {
		String master = TestSupport.newUser();
		String code = TestSupport.server().inviteCode(master);
		// Each pass makes a new user and binds it to the master's code, giving 11 apprentices: 10
		// on page 1 and 1 on page 2.
		for (int i = 0; i < 11; i++) {
			TestSupport.newUser();
			ApprenticeFragmentTest.bind(code);
		}
		// Signed out, the stand-in refuses: the footer offers a retry, which works once signed in.
		// The first record comes in the intent; the next ones join its month.
		KoalaApplication.getInstance().getUserInfo().userId = "";
		WithdrawRecord first = new WithdrawRecord();
		first.time = System.currentTimeMillis();
		ApprenticeDetailActivity grouped = Robolectric.buildActivity(ApprenticeDetailActivity.class, new Intent(KoalaApplication.getInstance(),
				ApprenticeDetailActivity.class).putExtra("list", new ArrayList<>(Arrays.asList(first)))).setup().get();
		TextView footer = grouped.findViewById(R.id.tv_no_more);
		// The footer switches to the retry prompt once the signed-out request fails.
		TestSupport.waitFor("retry footer", () -> "网络异常，点击重试".equals(footer.getText().toString()));
		ApprenticeFragmentTest.signIn(master);
		PinnedHeaderListView list = grouped.findViewById(R.id.lv_apprentices);
		// Retries by clicking the footer through TestSupport.nextPage, now as the signed-in
		// master.
		TestSupport.nextPage(list, footer::performClick);
		// Reports all 13 items as visible from position 0, which puts the list at its end and asks
		// for the next page.
		list.onScroll(list, 0, 13, 13);
		TestSupport.waitFor("end of list", () -> "没有更多了".equals(footer.getText().toString()));
		// The list wraps its adapter in a HeaderViewListAdapter because of its footer, so it is
		// unwrapped to count groups and children.
		BaseGroupAdapter adapter = (BaseGroupAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(11, adapter.getChildrenCount(0));

		ApprenticeDetailAct plain = Robolectric.buildActivity(ApprenticeDetailAct.class,
				empty.setClass(KoalaApplication.getInstance(), ApprenticeDetailAct.class)).setup().get();
		LoadMoreListView more = plain.findViewById(R.id.lv_tasks);
		// With an empty list, position 0 is the footer, and its first child is the loading view
		// whose visibility marks a load in progress.
		View loading = ((ViewGroup) more.getAdapter().getView(0, null, more)).getChildAt(0);
		for (int page = 1; page <= 2; page++) {
			// Scrolling to the end and then going idle starts the next page; the loading view must
			// show at once.
			more.onScroll(more, 0, more.getCount(), more.getCount());
			more.onScrollStateChanged(more, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			assertEquals(View.VISIBLE, loading.getVisibility());
			// Laid out again (as on a touch) while the page loads: rows must not reach the adapter unannounced.
			TestSupport.waitFor("page " + page, () -> {
				more.onTouchModeChanged(true);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return loading.getVisibility() == View.GONE;
			});
			// Rows without the footer: min(10, 11) = 10 after page 1 and min(20, 11) = 11 after
			// page 2.
			assertEquals(Math.min(10 * page, 11), more.getAdapter().getCount() - more.getFooterViewsCount());
		}
		// After the short second page the screen has shown its no-more-data toast.
		assertEquals("亲没有数据了", ShadowToast.getTextOfLatestToast());
	}
}
