/*
 * Asks for a new nickname and hands it to a NicknameListener once the dialog closes. onClick saves
 * the pressed view and dismisses, and onDismissed decides what to report: btn_left gives onCancel,
 * btn_right gives onConfirm with the edit field's text. An empty entry on confirm calls no
 * listener method and shows a toast instead, so the caller's current nickname stays as it is.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevo.shiwan.R;

public class NicknameDialog extends BottomSlideDialog implements View.OnClickListener
{
	public interface NicknameListener
	{
		public void onCancel();
		public void onConfirm(String nickname);
	}
	private NicknameListener listener;
	private TextView leftButton;
	private TextView rightButton;
	private EditText nicknameEdit;
	private View clickedView;
	
	public NicknameDialog(Context context, NicknameListener listener)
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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_nickname, null);
		nicknameEdit = (EditText)view.findViewById(R.id.modify_nickname_edit);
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
				listener.onCancel();
			}
			else if (R.id.btn_right == clickedView.getId())
			{ 
				// Read at dismissal time, so it holds whatever was in the field when the confirm
				// button was pressed.
				String nickname = nicknameEdit.getText().toString();
				// Only non-empty text reaches onConfirm; whitespace-only text such as a single
				// space is not empty and is passed on.
				if(!nickname.isEmpty() && !nickname.equals("") && nickname != null){
					listener.onConfirm(nickname);
				}
				else {
					Toast.makeText(context, "为空保持不变", Toast.LENGTH_LONG).show();
				}
			}
		}
		// Reset so a later dismissal without a button press fires no callback.
		clickedView = null;
	}

	@Override
	public void onClick(View v)
	{
		clickedView = v;
		dismiss();
	}

}
