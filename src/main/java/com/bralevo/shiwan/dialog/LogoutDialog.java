/*
 * Two-button confirmation that reports the user's choice to a LogoutListener only after the dialog
 * has closed. onClick records the pressed view in clickedView and dismisses; onDismissed then maps
 * btn_left to onLeftClicked and btn_right to onRightClicked and clears the record. A dismissal
 * without a button press makes no listener call.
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

public class LogoutDialog extends BottomSlideDialog implements View.OnClickListener
{
	public interface LogoutListener
	{
		public void onLeftClicked();
		public void onRightClicked();
	}
	private LogoutListener listener;
	private TextView leftButton;
	private TextView rightButton;
	/**
	 * Set by onClick just before dismiss and read in onDismissed; null means the dialog was closed
	 * some other way.
	 */
	private View clickedView;
	
	public LogoutDialog(Context context, LogoutListener listener)
	{
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
		
		this.listener = listener;
		
		// Same transparent status bar setup as the other dialogs in this package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			View view = findViewById(R.id.root_layout);
			if (view != null)
				view.setFitsSystemWindows(false);
		}
		
	}
	

	@Override
	protected View createCustomView()
	{
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_logout, null);
		leftButton = (TextView) view.findViewById(R.id.btn_left);
		rightButton = (TextView) view.findViewById(R.id.btn_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		return view;
	}
	
	@Override
	protected void onDismissed()
	{
		super.onDismissed();
		if (null != clickedView)
		{
			if (R.id.btn_left == clickedView.getId())
			{
				listener.onLeftClicked();
			}
			else if (R.id.btn_right == clickedView.getId())
			{
				listener.onRightClicked();
			}
		}
		// Cleared so a later dismissal of the same instance doesn't replay the old choice.
		clickedView = null;
	}

	@Override
	public void onClick(View v)
	{
		// Stored before dismiss because onDismissed needs it to pick which callback to fire.
		clickedView = v;
		dismiss();
	}

}
