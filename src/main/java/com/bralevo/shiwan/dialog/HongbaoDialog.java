/*
 * Offers a one-time prompt on the home screen where the user enters an invite code to bind to a
 * master. showIfNeeded decides whether to build it, createCustomView wires the submit and close
 * controls, and onClick sends the code through ApiRequests.bindApprentice. The request callbacks
 * reach the views only through the handler field: message 0 carries a failure text and message 1
 * switches from the input layout to the result layout. The dialog starts non-cancelable and
 * becomes closable by back or outside touch only after a successful bind; before that the close
 * icon is the way out.
 */
package com.bralevo.shiwan.dialog;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.Prefs;

public class HongbaoDialog extends BottomSlideDialog implements View.OnClickListener
{
	private View getLayout;
	private View resultLayout;
	
	private EditText inviteCodeEdit;
	private TextView getButton;
	
	private HomeActivity activity;
	
	public HongbaoDialog(HomeActivity activity)
	{
		super(activity, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);

		// Blocks back-press and outside touches so the user either binds or presses the close
		// icon; handler message 1 lifts these limits.
		setOutsideCancelable(false);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		// Kept as HomeActivity rather than a plain Context because a successful bind calls
		// refreshScore on it.
		this.activity = activity;
		
		// On Lollipop and later the window is laid out behind a transparent status bar: the
		// translucent flag is cleared, the decor view asks for a fullscreen, stable layout, and
		// the status bar background is painted with the transparent color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(activity.getResources().getColor(R.color.transparent));
			// root_layout may be absent, hence the null check; when it is present it stops
			// reserving space for the system bars.
			View view = findViewById(R.id.root_layout);
			if (view != null)
				view.setFitsSystemWindows(false);
		}
		
	}
	
	/**
	 * Shows the dialog at most once: only when the flag is unset and the user's master code is empty.
	 * The flag is saved before show(), so closing without binding still stops it from appearing
	 * again. Returns true only when the dialog was shown.
	 */
	public static boolean showIfNeeded(HomeActivity activity)
	{
		boolean succeed = false;
		if (!Prefs.getBoolean(activity, "hongbao_dialog_show") && TextUtils.isEmpty(KoalaApplication.getInstance().getUserInfo().masterCode))
		{
			Prefs.putBoolean(activity, "hongbao_dialog_show", true);
			HongbaoDialog dialog = new HongbaoDialog(activity);
			dialog.show();
			succeed = true;
		}
		
		return succeed;
	}

	@Override
	protected View createCustomView()
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_hongbao, null);
		getLayout = view.findViewById(R.id.ll_get_layout);
		resultLayout = view.findViewById(R.id.ll_result_layout);
		inviteCodeEdit = (EditText) view.findViewById(R.id.et_invite_code);
		getButton = (TextView) view.findViewById(R.id.btn_get);
		getButton.setOnClickListener(this);
		view.findViewById(R.id.iv_close).setOnClickListener(this);
		return view;
	}
	
	@Override
	protected void onDismissed()
	{
		super.onDismissed();
	}
	
	/**
	 * Bound to the Looper of the thread that builds the dialog, so messages posted from the API
	 * callbacks are handled there, where the views can be touched; what 0 means failure with a
	 * String in obj, what 1 means success.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 0:
				{
					String message = (String) msg.obj;
					MessageUtil.showToast(context, message);
					// Re-enables the button that onClick disabled, so the user can retry with
					// another code.
					getButton.setEnabled(true);
					break;
				}
				case 1:
				{
					// Swaps the input layout for the result layout, relaxes the cancel rules set
					// in the constructor, then asks the activity to reload its score.
					resultLayout.setVisibility(View.VISIBLE);
					getLayout.setVisibility(View.GONE);
					setOutsideCancelable(true);
					setCanceledOnTouchOutside(true);
					setCancelable(true);
					activity.refreshScore();
					break;
				}
			}
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_get:
				String code = inviteCodeEdit.getText().toString();
				if (TextUtils.isEmpty(code))
				{
					MessageUtil.showToast(context, "邀请码不能为空");
					break;
				}
				// Stays disabled until a callback answers, so repeated taps can't send the same
				// code twice.
				getButton.setEnabled(false);
				ApiRequests.bindApprentice(context, code, new ApiRequests.ApprenticeCallback()
				{
					@Override
					public void onSuccess()
					{
						// Adds 1 to the locally stored me_score before the UI update; for example,
						// a stored 5 becomes 6.
						Prefs.putLong(context, "me_score", Prefs.getLong(context, "me_score") + 1);
						handler.sendEmptyMessage(1);
					}
					
					@Override
					public void onFailure(String message)
					{
						// The failure text travels to the handler as msg.obj with what 0.
						Message msg = new Message();
						msg.obj = message;
						msg.what = 0;
						handler.sendMessage(msg);
					}
				});
				break;
			case R.id.iv_close:
				dismiss();
				break;
		}
	}

}
