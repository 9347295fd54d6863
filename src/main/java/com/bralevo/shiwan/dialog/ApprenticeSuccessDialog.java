/*
 * Centered dialog with a single confirm button. A tap stores the tapped view and dismisses the
 * dialog. onDismissed then calls the listener's onConfirm only when the stored view is the confirm
 * button, and clears the stored view afterwards. Any other way of dismissing, such as the back
 * key, reports nothing.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevo.shiwan.R;

public class ApprenticeSuccessDialog extends BottomSlideDialog implements android.view.View.OnClickListener {

	public interface SuccessListener {

		public void onConfirm();

	}

	/**
	 * Called in onDismissed without a null check, so it must be non-null whenever the confirm
	 * button can be tapped.
	 */
	private SuccessListener listener;
	private TextView confirmButton;
	private View clickedView;

	public ApprenticeSuccessDialog(Context context, SuccessListener listener) {
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
		this.listener = listener;
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 透明状态栏，内容延伸到状态栏下方
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			View root = findViewById(R.id.root_layout);
			if (root != null) {
				root.setFitsSystemWindows(false);
			}
		}
	}

	@Override
	protected View createCustomView() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.apprentice_success_dialog, null);
		confirmButton = (TextView) view.findViewById(R.id.btn_right);
		confirmButton.setOnClickListener(this);
		return view;
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
		if (clickedView != null) {
			if (R.id.btn_right == clickedView.getId()) {
				listener.onConfirm();
			}
		}
		// Cleared so that a later dismissal by other means does not confirm again.
		clickedView = null;
	}

	@Override
	public void onClick(View v) {
		// Stored before dismiss() is called, so the view is already set whether onDismissed runs
		// during dismiss() or after it.
		clickedView = v;
		dismiss();
	}

}
