/*
 * Bottom share sheet that shows a QR-code card with the current user's avatar and nickname, five
 * card styles to cycle through, and six share targets. Arrow taps switch the card in place. Any
 * other tap dismisses the dialog and remembers the tapped view, and onDismissed then turns that
 * view into a share type from 1 to 6 for the listener. After reporting, onDismissed clears the
 * remembered view so the next showing starts fresh.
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

import com.bumptech.glide.Glide;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.model.TypedValue2;
import com.bralevo.shiwan.model.UserInfo2;

import java.util.ArrayList;
import java.util.List;

public class ApprenticeShareDialog extends BottomSlideDialog implements android.view.View.OnClickListener {

	public interface ShareListener {
		public void onShareChosen(int shareType);
	}

	/**
	 * onDismissed calls this without a null check, so a dialog built with a null listener throws
	 * when a share row is tapped.
	 */
	private ShareListener listener;
	private View shareStyleLayout;
	private View qrCodeBg;
	private ImageView qrCodeIcon;
	private ImageView avatarImage;
	private TextView nameText;
	private TextView descText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	/**
	 * Filled in createCustomView; the arrow methods need it to be non-empty.
	 */
	private List<TypedValue2> cards;
	private UserInfo2 profile;
	/**
	 * Index of the card on screen; the arrow methods keep it within 0 to cards.size() - 1 by
	 * wrapping.
	 */
	private int cardIndex;
	private View clickedView;

	public ApprenticeShareDialog(Context context, ShareListener listener) {
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
		this.listener = listener;
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 透明状态栏，内容延伸到状态栏下方
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			View root = findViewById(R.id.root_layout);
			if (root != null) {
				root.setFitsSystemWindows(false);
			}
		}
	}

	@Override
	protected View createCustomView() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_apprentice, null);
		view.findViewById(R.id.ll_share_to_wechat_community).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_wechat_friend).setOnClickListener(this);
		view.findViewById(R.id.ll_share_more).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_qq_friend).setOnClickListener(this);
		view.findViewById(R.id.ll_share_to_qq_zone).setOnClickListener(this);
		view.findViewById(R.id.ll_share_copy_link).setOnClickListener(this);
		rightArrow = (ImageView) view.findViewById(R.id.iv_right);
		leftArrow = (ImageView) view.findViewById(R.id.iv_left);
		rightArrow.setOnClickListener(this);
		leftArrow.setOnClickListener(this);

		shareStyleLayout = view.findViewById(R.id.ll_share_style);
		qrCodeBg = view.findViewById(R.id.rl_qr_code_bg);
		qrCodeIcon = (ImageView) view.findViewById(R.id.iv_qr_code_icon);
		avatarImage = (ImageView) view.findViewById(R.id.iv_avatar);
		nameText = (TextView) view.findViewById(R.id.tv_name);
		descText = (TextView) view.findViewById(R.id.tv_desc);

		// Each card pairs a description with a background drawable held in backgroundRes. cardIndex
		// starts at 0, which matches the card shown below.
		cards = new ArrayList<>();
		TypedValue2 tv1 = new TypedValue2();
		tv1.value = context.getString(R.string.qrcode_desc_01);
		tv1.backgroundRes = R.drawable.qr_bg_01;
		cards.add(tv1);
		TypedValue2 tv2 = new TypedValue2();
		tv2.value = context.getString(R.string.qrcode_desc_02);
		tv2.backgroundRes = R.drawable.qr_bg_02;
		cards.add(tv2);
		TypedValue2 tv3 = new TypedValue2();
		tv3.value = context.getString(R.string.qrcode_desc_03);
		tv3.backgroundRes = R.drawable.qr_bg_03;
		cards.add(tv3);
		TypedValue2 tv4 = new TypedValue2();
		tv4.value = context.getString(R.string.qrcode_desc_04);
		tv4.backgroundRes = R.drawable.qr_bg_04;
		cards.add(tv4);
		TypedValue2 tv5 = new TypedValue2();
		tv5.value = context.getString(R.string.qrcode_desc_05);
		tv5.backgroundRes = R.drawable.qr_bg_05;
		cards.add(tv5);

		// The avatar URL is loaded into the avatar image by Glide, while the QR-code centre icon
		// gets the cached avatar bitmap only when one exists, otherwise keeping its layout image.
		profile = KoalaApplication.getInstance().getUserInfo();
		Glide.with(context).load(profile.avatarUrl).into(avatarImage);
		if (profile.avatarBitmap != null) {
			qrCodeIcon.setImageBitmap(profile.avatarBitmap);
		}
		nameText.setText(profile.nickname);

		// Shows card 0 so the display matches cardIndex's initial value of 0.
		TypedValue2 tv = cards.get(0);
		qrCodeBg.setBackgroundResource(tv.backgroundRes);
		descText.setText(tv.value);
		return view;
	}

	@Override
	protected void onDismissed() {
		super.onDismissed();
		// Maps the tapped row to a share type: WeChat moments 1, WeChat friend 2, QQ zone 3, QQ
		// friend 4, copy link 5, more 6. A dismissal with no remembered view, such as the back
		// key, reports nothing.
		if (clickedView != null) {
			if (R.id.ll_share_to_wechat_community == clickedView.getId()) {
				listener.onShareChosen(1);
			} else if (R.id.ll_share_to_wechat_friend == clickedView.getId()) {
				listener.onShareChosen(2);
			} else if (R.id.ll_share_to_qq_zone == clickedView.getId()) {
				listener.onShareChosen(3);
			} else if (R.id.ll_share_to_qq_friend == clickedView.getId()) {
				listener.onShareChosen(4);
			} else if (R.id.ll_share_copy_link == clickedView.getId()) {
				listener.onShareChosen(5);
			} else if (R.id.ll_share_more == clickedView.getId()) {
				listener.onShareChosen(6);
			}
		}
		// Cleared so that a later dismissal does not report the same choice again.
		clickedView = null;
	}

	// 切换到上一张二维码卡片，到头后回到最后一张
	public void showPreviousCard() {
		// Wraps backwards, for example with five cards index 0 becomes 4, while index 3 becomes 2.
		if (cardIndex <= 0) {
			cardIndex = cards.size() - 1;
		} else {
			cardIndex--;
		}
		TypedValue2 tv = cards.get(cardIndex);
		qrCodeBg.setBackgroundResource(tv.backgroundRes);
		descText.setText(tv.value);
	}

	// 切换到下一张二维码卡片，到尾后回到第一张
	public void showNextCard() {
		// Wraps forwards, for example with five cards index 4 becomes 0, while index 2 becomes 3.
		if (cardIndex >= cards.size() - 1) {
			cardIndex = 0;
		} else {
			cardIndex++;
		}
		TypedValue2 tv = cards.get(cardIndex);
		qrCodeBg.setBackgroundResource(tv.backgroundRes);
		descText.setText(tv.value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_right:
			showNextCard();
			break;
		case R.id.iv_left:
			showPreviousCard();
			break;
		// Every other view with this listener, that is, the six share rows, falls through to here.
		default:
			dismiss();
			// The view is stored after dismiss() is called, so onDismissed sees it only if
			// BottomSlideDialog runs onDismissed after this method returns.
			clickedView = v;
			break;
		}
	}

}
