/*
 * Drives RankListActivity through Robolectric after seeding the test server with users linked by
 * invite codes and daily sign-ins, then reads both rank lists back as "name amount place" strings.
 * user() sends the bind and sign requests and blocks until the shared answers list has grown by
 * the number of replies it expects. loadAll() scrolls a FooterListView until its end footer shows,
 * then checks that places count up from 1 and amounts never rise. The first test reads the income
 * list, switches tabs through the indicator and reads the apprentice list; the second blanks the
 * user id and expects an empty list and header.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.widget.FooterListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Rank lists: both tabs list the stand-in's users by income / apprentice count, the user's own place on top. */
@RunWith(AppTestRunner.class)
public class RankListActivityTest {

	private final KoalaApplication app = KoalaApplication.getInstance();
	/**
	 * Synchronized because callbacks can add while waitFor polls the size. It accumulates over
	 * every user() call in a test, so each wait counts from the current size rather than from
	 * zero.
	 */
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

	/** A new signed-in user who binds to the master (if any) and signs in for today (if asked). */
	private String user(String master, boolean sign) {
		String id = TestSupport.newUser();
		// For example, with three answers already in and both a master and a sign requested,
		// expected is 5. Waiting on the total means the two replies may arrive in either order.
		final int expected = answers.size() + (master != null ? 1 : 0) + (sign ? 1 : 0);
		if (master != null) {
			ApiRequests.bindApprentice(app, TestSupport.server().inviteCode(master), new ApiRequests.ApprenticeCallback() {
				public void onSuccess() {
					answers.add("ok");
				}

				public void onFailure(String msg) {
					answers.add(msg);
				}
			});
		}
		if (sign) {
			ApiRequests.joinUserSign(app, new ApiRequests.UserSignCallback() {
				public void onSuccess(String reward) {
					answers.add("ok");
				}

				public void onFailure(String msg) {
					answers.add(msg);
				}
			});
		}
		TestSupport.waitFor("replies", () -> answers.size() == expected);
		return id;
	}

	private static String name(String id) {
		// Row names are expected to be this fixed prefix followed by the user's invite code, which
		// lets each seeded user be found in a list.
		return "用户" + TestSupport.server().inviteCode(id);
	}

	/** "name amount place" of a row or of the header; a medal stands for places 1-3. */
	private static String line(View row, int amountId) {
		ImageView medal = (ImageView) row.findViewById(R.id.iv_rank);
		String place = ((TextView) row.findViewById(R.id.tv_rank)).getText().toString();
		// When the medal is visible the text place must be hidden, and the place is recovered from
		// which of the three medal drawables was used, so index 0 gives "1". A drawable outside
		// the three gives indexOf -1 and place "0", which the place check in loadAll rejects.
		if (medal.getVisibility() == View.VISIBLE) {
			assertEquals(View.GONE, row.findViewById(R.id.tv_rank).getVisibility());
			place = "" + (1 + Arrays.asList(R.drawable.ic_rank_first, R.drawable.ic_rank_second, R.drawable.ic_rank_third)
					.indexOf(shadowOf(medal.getDrawable()).getCreatedFromResId()));
		}
		return ((TextView) row.findViewById(R.id.tv_name)).getText() + " " + ((TextView) row.findViewById(amountId)).getText() + " " + place;
	}

	/** Scrolls to the end until the footer says "no more"; returns every row, checked for place and order. */
	private static List<String> loadAll(final FooterListView list, int amountId) {
		TestSupport.waitFor("the last page", () -> {
			// Selecting the last item on every poll scrolls the list to its end so further pages
			// load; the loop ends only once the no-more footer is shown.
			list.setSelection(list.getCount() - 1);
			View noMore = list.findViewById(R.id.tv_no_more);
			return noMore != null && noMore.isShown();
		});
		assertEquals("没有更多了", ((TextView) list.findViewById(R.id.tv_no_more)).getText().toString());
		assertEquals(View.GONE, list.findViewById(R.id.ll_bottom_loading).getVisibility());
		List<String> rows = new ArrayList<>();
		// Footer views are subtracted so only adapter rows are rendered and parsed.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(line(list.getAdapter().getView(i, null, list), amountId));
			String[] parts = rows.get(i).split(" ");
			// parts[2] is the place, which must equal the row position plus one.
			assertEquals(rows.get(i), "" + (i + 1), parts[2]);
			// The unit characters are stripped so "1.05元" or "2名" parse as numbers; each amount
			// must not exceed the one above it, e.g. 1.05 then 1.00 passes.
			assertTrue(rows.toString(), i == 0 || Double.parseDouble(parts[1].replaceAll("[元名]", ""))
					<= Double.parseDouble(rows.get(i - 1).split(" ")[1].replaceAll("[元名]", "")));
		}
		return rows;
	}

	private static int indexOf(List<String> rows, String name) {
		for (int i = 0; i < rows.size(); i++) {
			// Matching the name plus a space keeps one name from matching another that merely
			// starts with it; a missing name fails with the whole list in the message.
			if (rows.get(i).startsWith(name + " ")) {
				return i;
			}
		}
		throw new AssertionError(name + " not in " + rows);
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given string exactly, used
	 * to reach the tab labels inside the indicator.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void incomeTabThenApprenticeTabListTheUsersInOrderWithTheOwnPlaceOnTop() {
		// The last user created, c, is the one the activity opens as, so c's row is the one
		// expected in the header.
		String a = user(null, true); // 0.05 yuan, 2 apprentices
		user(a, false); // an apprentice only
		String b = user(a, true); // 1.05 yuan, 1 apprentice
		String c = user(b, false); // 1.00 yuan, no apprentice: the current user
		// Five replies: a's sign-in, the second user's bind, b's bind and sign-in, and c's bind.
		assertEquals(Collections.nCopies(5, "ok"), answers);

		RankListActivity activity = Robolectric.buildActivity(RankListActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		FooterListView list = (FooterListView) activity.findViewById(R.id.lv_income_rank);
		List<String> rows = loadAll(list, R.id.tv_income);
		// Users from other tests may share these lists, so only the relative order of a, b and c
		// and each row's own place are checked, not absolute positions.
		int ia = indexOf(rows, name(a)), ib = indexOf(rows, name(b)), ic = indexOf(rows, name(c));
		assertEquals(Arrays.asList(name(b) + " 1.05元 " + (ib + 1), name(c) + " 1.00元 " + (ic + 1), name(a) + " 0.05元 " + (ia + 1)),
				Arrays.asList(rows.get(ib), rows.get(ic), rows.get(ia)));
		assertTrue(rows.toString(), ib < ic && ic < ia);
		// The header two parents above the list repeats the current user's amount and place with
		// an empty name, hence the leading space.
		assertEquals(" 1.00元 " + (ic + 1), line((View) list.getParent().getParent(), R.id.tv_income));

		View incomeTab = find(activity.findViewById(R.id.magic_indicator), activity.getString(R.string.income_rank));
		View apprenticeTab = find(activity.findViewById(R.id.magic_indicator), activity.getString(R.string.apprentice_rank));
		int selected = activity.getResources().getColor(R.color.rank_tab_color_selected);
		assertEquals(selected, ((TextView) incomeTab).getCurrentTextColor());
		// Clicking the apprentice label must move the pager to page 1 and swap the selected and
		// normal colours between the two labels.
		apprenticeTab.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(selected, ((TextView) apprenticeTab).getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.rank_tab_color_normal), ((TextView) incomeTab).getCurrentTextColor());

		list = (FooterListView) activity.findViewById(R.id.lv_apprentice_rank);
		rows = loadAll(list, R.id.tv_count);
		ia = indexOf(rows, name(a));
		ib = indexOf(rows, name(b));
		ic = indexOf(rows, name(c));
		assertEquals(Arrays.asList(name(a) + " 2名 " + (ia + 1), name(b) + " 1名 " + (ib + 1), name(c) + " 0名 " + (ic + 1)),
				Arrays.asList(rows.get(ia), rows.get(ib), rows.get(ic)));
		assertTrue(rows.toString(), ia < ib && ib < ic);
		// The header now reflects the apprentice list, showing c's zero count and place there.
		assertEquals(" 0名 " + (ic + 1), line((View) list.getParent().getParent(), R.id.tv_count));

		pager.setCurrentItem(0); // the strip follows the pager, as after a swipe
		// Only the pager is moved here, so the income label regaining the selected colour shows
		// the strip follows page changes, not just clicks.
		assertEquals(selected, ((TextView) incomeTab).getCurrentTextColor());
	}

	@Test
	public void aRefusedRequestShowsNoRowsAndNoPlace() {
		TestSupport.newUser();
		app.getUserInfo().userId = ""; // the stand-in refuses requests without a user id
		RankListActivity activity = Robolectric.buildActivity(RankListActivity.class).setup().get();
		FooterListView list = (FooterListView) activity.findViewById(R.id.lv_income_rank);
		// Even when refused, the list must still reach its no-more footer, with zero rows.
		assertEquals(Collections.emptyList(), loadAll(list, R.id.tv_income));
		View header = (View) list.getParent().getParent();
		assertEquals("", ((TextView) header.findViewById(R.id.tv_income)).getText().toString());
		// With no place known, the header shows an empty amount and no medal drawable.
		assertEquals(null, ((ImageView) header.findViewById(R.id.iv_rank)).getDrawable());
	}
}
