/*
 * Shows a share sheet that slides up from the bottom with four share targets and a cancel button,
 * and reports the chosen target to a ShareListener as an integer type. onClick starts the animated
 * dismiss and records the tapped view; onDismissed maps that view to a type once the close
 * animation has ended and then clears it. Cancel and taps on the mask report nothing.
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

import com.bralevo.shiwan.R;

public class ShareDialog extends BottomSlideDialog implements View.OnClickListener {

	private View clickedView;
	
	private ShareListener listener;
	
	public interface ShareListener {
		public void onShareSelected(int type);
	}
	
	public ShareDialog(Context context, ShareListener listener) {
		// Bottom placement and animStyle 0, so the base class uses its bottom grow and shrink
		// animations.
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
		this.listener = listener;
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 设置透明状态栏,这样才能让 ContentView 向上
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_show_share, null);
		view.findViewById(R.id.ll_share_to_wechat_community).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_wechat_friend).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_qq_friend).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_qq_zone).setOnClickListener(this);
		view.findViewById(R.id.button_cancel).setOnClickListener(this);
		return view;
	}
	
	@Override
	protected void onDismissed() {
		super.onDismissed();
		if (clickedView != null) {
			// Type codes: ll_share_to_wechat_community gives 1, ll_share_to_wechat_friend 2,
			// ll_share_to_qq_zone 3 and ll_share_to_qq_friend 4.
			if (R.id.ll_share_to_wechat_community == clickedView.getId()) {
				listener.onShareSelected(1);
			} else if (R.id.ll_share_to_wechat_friend == clickedView.getId()) {
				listener.onShareSelected(2);
			} else if (R.id.ll_share_to_qq_zone == clickedView.getId()) {
				listener.onShareSelected(3);
			} else if (R.id.ll_share_to_qq_friend == clickedView.getId()) {
				listener.onShareSelected(4);
			} else if (R.id.button_cancel == clickedView.getId()) {
				dismiss();
			}
		}
		clickedView = null;
	}
	
	@Override
	public void onClick(View view) {
		// dismiss() only starts the animation, so the view recorded right after it is still set
		// when onDismissed reads it.
		dismiss();
		clickedView = view;
	}

}
