/*
 * Explains that the app needs the package usage permission and offers a button to act on it.
 * createCustomView builds the message from two string resources and colors the permission name
 * inside it. onClick uses the button's current label to choose between asking the SettingsListener
 * to open settings and simply closing. setButtonText lets callers relabel the button; any label
 * other than dialog_button_settings switches it to the close path.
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
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.util.SpanUtils;

public class PackageUsageDialog extends BottomSlideDialog implements View.OnClickListener
{
	private SettingsListener listener;
	private TextView contentText;
	private TextView settingsButton;
	
	public PackageUsageDialog(Context context, SettingsListener listener)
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
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_package_usage_tips, null);
		
		contentText = (TextView) view.findViewById(R.id.tv_content);
		String permissionName = context.getResources().getString(R.string.package_usage_permission);
		// The permission name is inserted into the content format string, then the same name is
		// given to SpanUtils.colorSpan with the blue color so that part of the sentence is
		// highlighted.
		String text = context.getResources().getString(R.string.dialog_content_package_usage, permissionName);
		SpannableString spannableText = SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), text, permissionName);
		contentText.setText(spannableText);

		settingsButton = (TextView) view.findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	protected void onDismissed()
	{
		super.onDismissed();
	}

	/**
	 * Needs settingsButton, so call it only after createCustomView has run.
	 */
	public void setButtonText(int resId)
	{
		settingsButton.setText(resId);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_settings:
				if (listener != null)
				{
					// If the displayed label equals the settings label, the click goes to
					// onSettingsClick and the dialog stays open; any other label dismisses. With a
					// null listener the click does nothing.
					if (settingsButton.getText().equals(context.getString(R.string.dialog_button_settings)))
					{
						listener.onSettingsClick();
					}
					else
					{
						dismiss();
					}
				}
				break;
		}
	}

	/**
	 * Called only while the button shows the settings label; the dialog is not dismissed, so the
	 * caller decides when to close it.
	 */
	public interface SettingsListener
	{
		void onSettingsClick();
	}
}
