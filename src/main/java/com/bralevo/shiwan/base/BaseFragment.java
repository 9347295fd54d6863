/*
 * Base fragment that records its class's simple name as the page name and reports page start and
 * page end to Umeng analytics on each resume and pause. It also keeps the host activity, captured
 * in onCreate, for subclasses to use.
 */
package com.bralevo.shiwan.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

	protected Activity activity;

	protected Context context;

	/**
	 * Each fragment's own class name, set in onCreate, which onPause and onResume then report.
	 */
	public String pageName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getClass().getSimpleName();
		// Both fields hold the same host activity object as it is at onCreate time.
		context = getActivity();
		activity = getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume under the same pageName, so a subclass must not
		// change the name between resume and pause.
		MobclickAgent.onPageEnd(pageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
