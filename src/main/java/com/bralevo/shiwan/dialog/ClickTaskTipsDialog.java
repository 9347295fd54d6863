/*
 * Shows a one-time centered tip whose text highlights two key phrases in blue, closed by a got-it
 * button. showIfNeeded checks and sets a stored flag before showing, and createCustomView, called
 * from the base constructor, builds the colored text and wires the button to the animated dismiss.
 */
package com.bralevo.shiwan.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.SpanUtils;

public class ClickTaskTipsDialog extends BottomSlideDialog implements View.OnClickListener {

	private TextView gotItButton;

	public ClickTaskTipsDialog(Context context) {
		// Same centered, middle-animated, translucent-mask setup as the other small dialogs;
		// afterwards the status bar is made transparent and fitsSystemWindows is turned off on the
		// root.
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				1, false, R.color.translucent);
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 设置透明状态栏,这样才能让 ContentView 向上
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			View mRootView = findViewById(R.id.root_layout);
			if (mRootView != null) {
				mRootView.setFitsSystemWindows(false);
			}
		}
	}

	public static void showIfNeeded(Context context) {
		boolean showed = Prefs.getBoolean(context, "click_task_tips_show");
		if (!showed) {
			// The flag is written before the dialog is shown, so the tip counts as seen even if it
			// is closed by tapping outside instead of the got-it button.
			Prefs.putBoolean(context, "click_task_tips_show", true);
			ClickTaskTipsDialog dialog = new ClickTaskTipsDialog(context);
			dialog.show();
		}
	}

	@Override
	protected View createCustomView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_click_task_tips, null);
		TextView tipsView = (TextView) view.findViewById(R.id.tv_content);
		String key1 = context.getResources().getString(R.string.dialog_click_task_key_1);
		String key2 = context.getResources().getString(R.string.dialog_click_task_key_2);
		// Both keys are formatted into the content string and then passed again to
		// SpanUtils.colorSpan, so those same substrings get the blue color.
		String completedText = context.getResources().getString(R.string.dialog_content_click_task, key1, key2);
		tipsView.setText(SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), completedText, new String[]{key1, key2}));
		gotItButton = (TextView) view.findViewById(R.id.btn_got_it);
		gotItButton.setOnClickListener(this);
		return view;
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_got_it:
			// Goes through the base class's animated dismiss.
			dismiss();
			break;
		}
	}

}
