package com.bralevo.shiwan.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's screens. context, activity and TAG are set in onCreate before the subclass
 * goes on, and initViews() runs right after the subclass's setContentView, so the views it looks
 * up exist.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected Context context;

	protected Activity activity;

	protected String TAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		TAG = getClass().getSimpleName();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initViews();
	}

	/**
	 * Finds and sets up the views of the layout just set.
	 */
	public abstract void initViews();

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
