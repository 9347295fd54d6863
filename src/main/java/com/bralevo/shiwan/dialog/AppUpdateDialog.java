/*
 * Centered update prompt built on BottomSlideDialog, which touches outside it cannot cancel.
 * createCustomView inflates the content and wires the update button, and the setters then change
 * its text, enabled state and whether the back key cancels the dialog. A button tap calls the
 * listener's onUpdate and then disables the button, so a second tap cannot start another update
 * until setButtonEnabled(true) is called.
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

public class AppUpdateDialog extends BottomSlideDialog implements android.view.View.OnClickListener {
	private TextView contentText;
	private TextView updateButton;
	private UpdateListener listener;

	public interface UpdateListener {
		public void onUpdate();
	}

	public AppUpdateDialog(Context context, UpdateListener listener) {
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
		this.listener = listener;
		setOutsideCancelable(false);
		setCanceledOnTouchOutside(false);
		// On API 21 and later, the window clears translucent status, lays content out under the
		// status bar and paints the bar transparent.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 透明状态栏，内容延伸到状态栏下方
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			// The null check covers content that has no root_layout view.
			View root = findViewById(R.id.root_layout);
			if (root != null) {
				root.setFitsSystemWindows(false);
			}
		}
	}

	@Override
	protected View createCustomView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_app_update_tips, null);
		contentText = (TextView) view.findViewById(R.id.tv_content);
		updateButton = (TextView) view.findViewById(R.id.btn_update);
		updateButton.setOnClickListener(this);
		return view;
	}

	/**
	 * These setters use views assigned in createCustomView and throw a NullPointerException if
	 * called before it has run.
	 */
	public void setButtonText(String text) {
		updateButton.setText(text);
	}

	public void setButtonEnabled(boolean flag) {
		updateButton.setEnabled(flag);
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
	}

	public void setContentText(String text) {
		contentText.setText(text);
	}

	/**
	 * Controls only cancelling with the back key; outside-touch cancelling stays off as set in the
	 * constructor.
	 */
	public void setDismissable(boolean flag) {
		setCancelable(flag);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			// With no listener the tap does nothing, and the button stays enabled.
			if (listener != null) {
				listener.onUpdate();
				updateButton.setEnabled(false);
			}
			break;
		}
	}
}
