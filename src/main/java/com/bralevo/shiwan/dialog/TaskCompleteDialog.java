/*
 * Reports a finished task with a message and a close button. The static show helper builds the
 * dialog, sets its text and shows it in one call. createCustomView binds tv_content and
 * btn_got_it, and the button only dismisses the dialog, with no callback to the caller.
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

public class TaskCompleteDialog extends BottomSlideDialog implements View.OnClickListener
{
	private TextView contentText;
	private TextView gotItButton;

	public TaskCompleteDialog(Context context)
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

	/**
	 * Calls setContent before show, so it relies on contentText being bound by the time the
	 * constructor returns; no reference is kept, so the text can't be changed after the dialog
	 * appears.
	 */
	public static void show(Context context, String content)
	{
		TaskCompleteDialog dialog = new TaskCompleteDialog(context);
		dialog.setContent(content);
		dialog.show();
	}
	
	@Override
	protected View createCustomView()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_task_complete, null);
		contentText = (TextView) view.findViewById(R.id.tv_content);
		gotItButton = (TextView) view.findViewById(R.id.btn_got_it);
		gotItButton.setOnClickListener(this);
		return view;
	}
	
	public void setContent(String content)
	{
		contentText.setText(content);
	}

	@Override
	protected void onDismissed()
	{
		super.onDismissed();
	}

	@Override
	public void onClick(View v)
	{
		// Only btn_got_it has this listener, so it is the one case handled.
		switch (v.getId())
		{
			case R.id.btn_got_it:
				dismiss();
				break;
		}
	}

}
