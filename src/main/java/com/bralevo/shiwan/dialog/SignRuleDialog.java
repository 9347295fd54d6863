/*
 * Shows the sign-in rules with a single confirm button and reports the confirmation once the
 * dialog closes. onClick stores the pressed view and dismisses; onDismissed calls
 * SignRuleListener.onConfirm only when that view is btn_right and a listener was given, then
 * clears the stored view.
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

public class SignRuleDialog extends BottomSlideDialog implements View.OnClickListener
{
	public interface SignRuleListener
	{
		public void onConfirm();
	}
	
	private SignRuleListener listener;
	private TextView confirmButton;
	/**
	 * Holds the button that caused the dismissal; any other way of closing leaves it null and
	 * skips onConfirm.
	 */
	private View clickedView;

	public SignRuleDialog(Context context, SignRuleListener listener)
	{
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);

		this.listener = listener;
		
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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_sign_rule, null);
		confirmButton = (TextView) view.findViewById(R.id.btn_right);
		confirmButton.setOnClickListener(this);
		return view;
	}

	@Override
	protected void onDismissed()
	{
		super.onDismissed();
		// Both checks are needed: closing without a press leaves clickedView null, and the
		// constructor accepts a null listener.
		if (null != clickedView && R.id.btn_right == clickedView.getId())
		{
			if (null != listener)
			{
				listener.onConfirm();
			}
		}
		// Reset so a later dismissal of the same instance doesn't fire onConfirm again.
		clickedView = null;
	}

	@Override
	public void onClick(View v)
	{
		clickedView = v;
		dismiss();
	}

	

}
