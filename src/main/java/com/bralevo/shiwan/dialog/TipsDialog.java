/*
 * General notice dialog with an icon, a title, a message and one OK button, filled in by the
 * caller through its setters. The message can be set from a string resource, a plain String or a
 * SpannableString, and the title from a resource or a String. Pressing OK stores the view and
 * dismisses. onDismissed clears the stored view without notifying anyone, so callers get no result
 * from this dialog.
 */
package com.bralevo.shiwan.dialog;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevo.shiwan.R;

public class TipsDialog extends BottomSlideDialog implements View.OnClickListener
{
	private TextView titleText;
	private TextView messageText;
	private View clickedView;
	private ImageView iconView;

	public TipsDialog(Context context)
	{
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);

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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_tips, null);
		iconView = (ImageView)view.findViewById(R.id.iv_icon);
		titleText = (TextView)view.findViewById(R.id.tv_title);
		messageText = (TextView)view.findViewById(R.id.tv_message);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
		return view;
	}
	
	/**
	 * Like every setter here, it needs the views bound in createCustomView, so call it after
	 * construction.
	 */
	public void setIcon(int resId)
	{
		iconView.setImageResource(resId);
	}
	
	/**
	 * Overrides the Dialog title setter to write into the layout's tv_title instead of a window
	 * title, so setTitle(int) updates the custom header.
	 */
	@Override
	public void setTitle(int resId)
	{
		titleText.setText(resId);
	}
	
	/**
	 * The SpannableString overload keeps styling such as colored spans; the String overload shows
	 * plain text.
	 */
	public void setMessage(SpannableString ss)
	{
		messageText.setText(ss);
	}
	
	public void setTitleText(String title){
		titleText.setText(title);
	}
	
	public void setMessage(String str)
	{
		messageText.setText(str);
	}
	
	public void setMessageResource(int resId)
	{
		messageText.setText(resId);
	}
	
	@Override
	protected void onDismissed()
	{
		super.onDismissed();
		clickedView = null;
	}

	@Override
	public void onClick(View v)
	{
		clickedView = v;
		dismiss();
	}

}
