/*
 * Compares FAQActivity's list with the JSON array in the asset faq: the row count, the second
 * row's title, and toggling its answer. Rows are read with getChildAt, so rows 0 and 1 must be
 * laid out by setup(). A tap on a title expands only that row, and a second tap collapses it.
 */
package com.bralevo.shiwan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

/** FAQ: the entries of the asset "faq"; tapping a question shows its answer. */
@RunWith(AppTestRunner.class)
public class FAQActivityTest {

	@Test
	public void listsTheAssetsEntriesAndATapShowsTheAnswer() throws Exception {
		FAQActivity a = Robolectric.buildActivity(FAQActivity.class).setup().get();
		InputStream in = a.getAssets().open("faq");
		// The \A delimiter makes Scanner return the whole stream as a single token.
		JSONArray faq = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		in.close();
		ListView list = (ListView) a.findViewById(R.id.lv_faq);
		assertEquals(faq.length(), list.getAdapter().getCount());
		// At least two entries are needed, because row index 1 is used below.
		assertTrue(faq.length() > 1);

		View row = list.getChildAt(1);
		assertEquals(faq.getJSONObject(1).getString("title"), ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.ll_content_layout).getVisibility());
		row.findViewById(R.id.ll_title_layout).performClick();
		// Idling lets the list's relayout after the tap finish before the row is looked up again.
		shadowOf(Looper.getMainLooper()).idle();
		// The child is fetched again because the list may rebind or replace its views.
		row = list.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_content_layout).getVisibility());
		assertEquals(faq.getJSONObject(1).getString("content"), ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		// Row 0 stays collapsed, so expanding works per row.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ll_content_layout).getVisibility());
		row.findViewById(R.id.ll_title_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ll_content_layout).getVisibility());
	}
}
