/*
 * Base dialog that fills its window with a full-screen mask and a content layout, and animates
 * both in on show and out on dismiss. Each constructor stores its options and then calls
 * setupWindow, which hides the soft keyboard, builds the views through buildLayout and applies
 * status-bar settings. buildLayout asks the subclass hook createCustomView for the content, so
 * that hook runs inside this constructor, before subclass field initializers and constructor
 * bodies. The real Dialog.dismiss only happens when the shrink animation ends; then isDismissed
 * flips back and onDismissed runs.
 */
package com.bralevo.shiwan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bralevo.shiwan.R;

public class BottomSlideDialog extends Dialog {

	/**
	 * gravity, width and height place and size the content layout inside the full-window root; the
	 * window itself is always given bottom gravity.
	 */
	private int gravity = Gravity.BOTTOM;
	private int width = LayoutParams.MATCH_PARENT;
	private int height = LayoutParams.WRAP_CONTENT;

	private LinearLayout contentLayout;

	/**
	 * Starts true so the first show() goes through; it guards show() and dismiss() against repeat
	 * calls and only turns true again when the close animation has ended.
	 */
	private boolean isDismissed = true;

	private final int layoutFlag = 1;
	private final int reserved = 0;

	private boolean transparentStatusBar;
	/**
	 * 0 selects the bottom grow/shrink animations, any other value the middle ones.
	 */
	private int animStyle = 0;
	/**
	 * When non-zero, this background takes precedence over the transparent or translucent mask
	 * color.
	 */
	private int backgroundRes = 0;

	/**
	 * 用于设置是否可以点击外部关闭对话框
	 */
	private boolean outsideCancelable = true;

	private View maskView;
	protected Context context;

	
	public BottomSlideDialog(Context context, int themeResId) {
		// Every constructor sets context and the option fields before setupWindow, because
		// buildLayout and the keyboard code read them.
		super(context, themeResId);
		this.context = context;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}

	public BottomSlideDialog(Context context, int themeResId, boolean transparentStatusBar) {
		super(context, themeResId);
		this.context = context;
		this.transparentStatusBar = transparentStatusBar;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}

	public BottomSlideDialog(Context context, int themeResId, boolean transparentStatusBar, int backgroundRes) {
		super(context, themeResId);
		this.context = context;
		this.transparentStatusBar = transparentStatusBar;
		this.backgroundRes = backgroundRes;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}

	public BottomSlideDialog(Context context, int themeResId, boolean transparentStatusBar, int backgroundRes, int gravity) {
		super(context, themeResId);
		this.context = context;
		this.transparentStatusBar = transparentStatusBar;
		this.backgroundRes = backgroundRes;
		this.gravity = gravity;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}
	
	public BottomSlideDialog(Context context, int themeResId, int gravity,int width,int hight, int animStyle) {
		super(context, themeResId);
		this.context = context;
		this.gravity = gravity;
		this.width = width;
		this.height = hight;
		this.animStyle = animStyle;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}
	
	public BottomSlideDialog(Context context, int themeResId, int gravity,int width,int hight, int animStyle, boolean transparentStatusBar, int backgroudRes) {
		super(context, themeResId);
		this.context = context;
		this.gravity = gravity;
		this.width = width;
		this.height = hight;
		this.animStyle = animStyle;
		this.transparentStatusBar = transparentStatusBar;
		this.backgroundRes = backgroudRes;
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setupWindow();
	}

	private void setupWindow() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard of the host activity's focused view so it doesn't stay open behind
		// the dialog; skipped when context is not an Activity.
		if (imm.isActive() && context instanceof Activity) {
			// 获取焦点
			View focusedView = ((Activity) context).getCurrentFocus();
			// 获取焦点成功
			if (focusedView != null) {
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			}
		}

		// Building the layout here also calls createCustomView.
		getWindow().setContentView(buildLayout());

		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 设置透明状态栏,这样才能让 ContentView 向上
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The status bar color follows the same transparent/translucent choice as the mask.
			if (transparentStatusBar) {
				window.setStatusBarColor(context.getResources().getColor(R.color.transparent));
			} else {
				window.setStatusBarColor(context.getResources().getColor(R.color.translucent));
			}
			// Finds the root FrameLayout by the id buildLayout gave it; the subclasses set
			// fitsSystemWindows back to false after this.
			View mRootView = findViewById(R.id.root_layout);
			if (mRootView != null) {
				mRootView.setFitsSystemWindows(true);
			}
		}
	}
	
	private View buildLayout() {
		FrameLayout rootLayout = new FrameLayout(context);
		FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootParams.gravity = Gravity.BOTTOM;
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setId(R.id.root_layout);
		
		maskView = new View(context);
		maskView.setLayoutParams(new WindowManager.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (transparentStatusBar) {
			maskView.setBackgroundResource(R.color.transparent);
		} else {
			maskView.setBackgroundResource(R.color.translucent);
		}
		if (backgroundRes != 0) {
			maskView.setBackgroundResource(backgroundRes);
		}
		// Both mask and content start invisible and only become visible in show().
		maskView.setVisibility(View.INVISIBLE);
		maskView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps outside the content reach the mask, which closes the dialog unless
				// setOutsideCancelable(false) was called.
				if (outsideCancelable) {
					dismiss();
				}
			}
		});

		contentLayout = new LinearLayout(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.gravity = gravity;
		contentLayout.setLayoutParams(params);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Setting a click listener, even null, makes the layout clickable, so taps on the content
		// are consumed there and don't fall through to the mask below.
		contentLayout.setOnClickListener(null);
		contentLayout.setVisibility(View.INVISIBLE);
		
		// A null custom view leaves the content layout empty.
		View customView = createCustomView();
		if (customView != null) {
			contentLayout.addView(customView);
		}
		// The mask is added first so it sits beneath the content in the FrameLayout.
		rootLayout.addView(maskView);
		rootLayout.addView(contentLayout);
		return rootLayout;
	}
	
	protected View createCustomView() {
		return null;
	}

	/**
	 * Moves the content after construction; the window's own gravity is left as is.
	 */
	public void setGravity(int gravity) {
		this.gravity = gravity;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
		params.gravity = gravity;
		contentLayout.setLayoutParams(params);
	}

	protected void onDismissed() {
	}

	/**
	 * Keeps the same precedence as buildLayout: the mask color only changes when no backgroundRes
	 * was given.
	 */
	public void setTransparentStatusBar(boolean transparentStatusBar) {
		this.transparentStatusBar = transparentStatusBar;
		int color = transparentStatusBar ? R.color.transparent : R.color.translucent;
		if (backgroundRes == 0) {
			maskView.setBackgroundResource(color);
		}
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(context.getResources().getColor(color));
		}
	}

	/**
	 * Returns this so it can be chained after construction.
	 */
	public BottomSlideDialog setOutsideCancelable(boolean outsideCancelable) {
		this.outsideCancelable = outsideCancelable;
		return this;
	}

	@Override
	public void dismiss() {
		// Runs only while showing; the views are hidden as soon as the animations start, and
		// DismissAnimationListener completes the close.
		if (!isDismissed) {
			Animation menuAnimation;
			if (animStyle == 0) {
				menuAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom);
			} else {
				menuAnimation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_middle);
			}
			menuAnimation.setAnimationListener(new DismissAnimationListener());
			contentLayout.startAnimation(menuAnimation);
			maskView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.overflow_menu_fade_out));
			contentLayout.setVisibility(View.INVISIBLE);
			maskView.setVisibility(View.INVISIBLE);
		}
	}

	protected void onShown() {
	}

	@Override
	public void show() {
		// Ignored while showing; since isDismissed stays false until the close animation ends, a
		// show() during that animation also does nothing.
		if (isDismissed) {
			super.show();
			maskView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.overflow_menu_fade_in));
			Animation menuAnimation;
			if (animStyle == 0) {
				menuAnimation = AnimationUtils.loadAnimation(context, R.anim.grow_from_bottom);
			} else {
				menuAnimation = AnimationUtils.loadAnimation(context, R.anim.grow_from_middle);
			}
			menuAnimation.setAnimationListener(new ShowAnimationListener());
			contentLayout.startAnimation(menuAnimation);
			contentLayout.setVisibility(View.VISIBLE);
			maskView.setVisibility(View.VISIBLE);
			isDismissed = false;
		}
	}

	/**
	 * Calls the onShown hook once the content's grow animation has ended.
	 */
	private class ShowAnimationListener implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			onShown();
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

	private class DismissAnimationListener implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			// Calls Dialog.dismiss directly, skipping the animated override, then resets
			// isDismissed before onDismissed so a subclass may show again from that hook.
			BottomSlideDialog.super.dismiss();
			isDismissed = true;
			onDismissed();
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}

	}

}
