/*
 * Shows a shareable card with the current user's avatar and nickname, plus a QR area whose
 * background and description cycle through a list of styles. createCustomView fills in the user
 * data from KoalaApplication's UserInfo2. setItems supplies the styles and shows the first one.
 * The left button steps to the next style, while the right button hands the card view to
 * QrShareListener.onShare and closes the dialog. items and index together form a wrapping cursor
 * that lasts as long as the dialog instance.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.TypedValue2;
import com.bralevo.shiwan.model.UserInfo2;

import java.util.List;

public class QrCodeDialog extends BottomSlideDialog implements View.OnClickListener
{
	public interface QrShareListener
	{
		public void onCancel();

		public void onShare(View v);
	}

	private QrShareListener listener;
	private TextView leftButton;
	private TextView rightButton;
	private TextView nameText;
	private ImageView avatarView;
	private ImageView qrIconView;
	/**
	 * Passed to onShare as the region to share, rather than the whole inflated layout.
	 */
	private View shareStyleView;
	private View qrBackground;
	private TextView descText;
	private View clickedView;
	private List<TypedValue2> items;
	/**
	 * Position of the style the next showNextStyle call will display; it starts at 0 and is kept
	 * below items.size().
	 */
	private int index;

	public QrCodeDialog(Context context, QrShareListener listener)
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
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_qr_code, null);
		shareStyleView = view.findViewById(R.id.ll_share_style);
		qrBackground = view.findViewById(R.id.rl_qr_code_bg);
		qrIconView = (ImageView) view.findViewById(R.id.iv_qr_code_icon);
		avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
		nameText = (TextView) view.findViewById(R.id.tv_name);
		descText = (TextView) view.findViewById(R.id.tv_desc);
		leftButton = (TextView) view.findViewById(R.id.btn_left);
		rightButton = (TextView) view.findViewById(R.id.btn_right);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		
		UserInfo2 userInfo = KoalaApplication.getInstance().getUserInfo();
		// Glide loads the avatar from its URL; the QR icon uses the already decoded avatarBitmap
		// when there is one and otherwise keeps the layout's own image.
		com.bumptech.glide.Glide.with(context).load(userInfo.avatarUrl).into(avatarView);
		if (null != userInfo.avatarBitmap)
		{
			qrIconView.setImageBitmap(userInfo.avatarBitmap);
		}
		nameText.setText(userInfo.nickname);

		return view;
	}
	
	/**
	 * items must be non-empty, or showNextStyle throws on get.
	 */
	public void setItems(List<TypedValue2> items)
	{
		// index is not reset here, so a second call continues from the cursor's current position
		// in the new list.
		this.items = items;
		showNextStyle();
	}
	
	// Shows the current style and advances to the next one, wrapping around
	public void showNextStyle()
	{
		// item.backgroundRes is used as a background resource id and item.value as the description. With 3
		// items, successive calls show indexes 0, 1, 2, 0.
		TypedValue2 item = items.get(index);
		qrBackground.setBackgroundResource(item.backgroundRes);
		descText.setText(item.value);
		index++;
		if (index >= items.size())
		{
			index = 0;
		}
	}

	@Override
	public void onClick(View v)
	{
		// Unlike the sibling dialogs, the left button keeps the dialog open and only cycles the
		// style; the listener's onCancel is not called from this method.
		clickedView = v;
		if (null != clickedView)
		{
			if (R.id.btn_left == clickedView.getId())
			{
				showNextStyle();
			}
			else if (R.id.btn_right == clickedView.getId())
			{
				// onShare runs before dismiss, so the listener gets the card view while it is
				// still shown.
				listener.onShare(shareStyleView);
				dismiss();
			}
		}
		clickedView = null;
	}

}
