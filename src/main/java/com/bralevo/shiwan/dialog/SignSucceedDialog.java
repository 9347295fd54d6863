/*
 * Announces a successful sign-in with a reward text supplied by the caller and a single
 * acknowledge button. setPrice writes into the tv_price view, and onClick records the press and
 * dismisses. onDismissed forwards the press to SignSucceedListener.onGotIt only for btn_got_it and
 * only when a listener was given.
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

public class SignSucceedDialog extends BottomSlideDialog implements View.OnClickListener
{
	public interface SignSucceedListener
	{
		public void onGotIt();
	}
	
	private SignSucceedListener listener;
	private TextView priceText;
	private TextView gotItButton;
	private View clickedView;

	public SignSucceedDialog(Context context, SignSucceedListener listener)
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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_sign_succeed, null);
		priceText = (TextView) view.findViewById(R.id.tv_price);
		gotItButton = (TextView) view.findViewById(R.id.btn_got_it);
		gotItButton.setOnClickListener(this);
		return view;
	}
	
	/**
	 * Relies on priceText being bound in createCustomView; the string is shown unchanged, so any
	 * formatting such as a currency sign must already be in the argument.
	 */
	public void setPrice(String price)
	{
		priceText.setText(price);
	}

	@Override
	protected void onDismissed()
	{
		super.onDismissed();
		// Closing by any other means leaves clickedView null, so onGotIt fires only after the
		// button press.
		if (null != clickedView && R.id.btn_got_it == clickedView.getId())
		{
			if (null != listener)
			{
				listener.onGotIt();
			}
		}
		// Cleared so the next dismissal starts with no recorded press.
		clickedView = null;
	}

	@Override
	public void onClick(View v)
	{
		clickedView = v;
		dismiss();
	}

}
