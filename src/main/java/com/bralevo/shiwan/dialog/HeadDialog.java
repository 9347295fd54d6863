/*
 * Presents a centered dialog with a left and a right button and passes the choice to a
 * HeadListener. A click stores the view and starts the base class's closing animation; the
 * listener runs from onDismissed only after that animation ends, and the stored view is then
 * reset. A close by tapping outside reports nothing.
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

public class HeadDialog extends BottomSlideDialog implements View.OnClickListener {

	/**
	 * Written in onClick and consumed in onDismissed; stays null when the dialog is closed from
	 * the mask.
	 */
	private View clickedView;

	private TextView leftButton;
	private TextView rightButton;
	
	private HeadListener listener;

	public interface HeadListener {
		public void onLeftClick();
		public void onRightClick();
	}
	
	public HeadDialog(Context context, HeadListener listener) {
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				1, false, R.color.translucent);
		this.listener = listener;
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

	@Override
	protected View createCustomView() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_head, null);
		leftButton = (TextView) view.findViewById(R.id.btn_left);
		rightButton = (TextView) view.findViewById(R.id.btn_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		return view;
	}
	
	/**
	 * Can be used right after construction, because the buttons are assigned while the base
	 * constructor builds the layout.
	 */
	public void setLeftText(String text) {
		leftButton.setText(text);
	}
	
	public void setRightText(String text) {
		rightButton.setText(text);
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
		// listener is used without a null check, so a HeadListener must be supplied whenever the
		// buttons can be tapped.
		if (clickedView != null) {
			if (R.id.btn_left == clickedView.getId()) {
				listener.onLeftClick();
			} else if (R.id.btn_right == clickedView.getId()) {
				listener.onRightClick();
			}
		}
		clickedView = null;
	}

	@Override
	public void onClick(View view) {
		this.clickedView = view;
		dismiss();
	}

}
