/*
 * Shows a centered dialog where the user enters a phone number, asks SMSSDK to send a code, and
 * binds the number once that code checks out. A send click starts the SMS request and a
 * once-per-second countdown driven by the handler. A bind click first verifies the code with
 * SMSSDK; only on success does bindPhone call the server on a background thread. The results come
 * back to the UI thread as MSG_SUCCESS or MSG_ERROR on the same handler, which re-enables the bind
 * button on failure and dismisses on success.
 */
package com.bralevo.shiwan.dialog;

import android.content.Context;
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

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BindPhoneNumDialog extends BottomSlideDialog implements View.OnClickListener {

	/**
	 * Message codes for handler; the countdown tick uses 1, so these must stay different from it.
	 */
	public static final int MSG_ERROR = 2;
	public static final int MSG_SUCCESS = 3;
	

	public static final String PHONE_PATTERN = "^((17[0-9])|(14[0-9])|(13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
	
	/**
	 * Seconds left before the send button is re-enabled; reset to 60 on every send click and
	 * lowered by one on each handler tick.
	 */
	private int countdown = 60;
	
	/**
	 * These view fields are assigned inside createCustomView, which runs during the superclass
	 * constructor, so they must not get initializers: an initializer would run afterwards and
	 * overwrite them with null.
	 */
	private EditText phoneEdit;
	private EditText verifyCodeEdit;
	private EditText inviteCodeEdit;
	private TextView sendCodeButton;
	private TextView bindButton;
	
	private BindSuccessListener listener;
	
	public interface BindSuccessListener {
		public void onSuccess();
	}

	public BindPhoneNumDialog(Context context, BindSuccessListener listener) {
		// Centers wrap-content content, uses the middle grow/shrink animations (animStyle 1) and a
		// translucent mask; on API 21+ the body then overrides the base setup with a transparent
		// status bar and turns fitsSystemWindows off on the root.
		super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
		this.listener = listener;
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			// 设置透明状态栏,这样才能让 ContentView 向上
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(this.context.getResources().getColor(R.color.transparent));
			View mRootView = findViewById(R.id.root_layout);
			if (mRootView != null) {
				mRootView.setFitsSystemWindows(false);
			}
		}
	}
	
	@Override
	protected View createCustomView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_bind_phonenum, null);
		phoneEdit = (EditText) view.findViewById(R.id.et_phonenum);
		verifyCodeEdit = (EditText) view.findViewById(R.id.et_verify_code);
		inviteCodeEdit = (EditText) view.findViewById(R.id.et_invite_code);
		View inviteCodeLayout = view.findViewById(R.id.ll_invite_layout);
		if (TextUtils.isEmpty(KoalaApplication.getInstance().getUserInfo().masterCode)) {
			inviteCodeLayout.setVisibility(View.VISIBLE);
		} else {
			inviteCodeLayout.setVisibility(View.GONE);
		}
		inviteCodeLayout.setVisibility(View.GONE);
		sendCodeButton = (TextView) view.findViewById(R.id.btn_send);
		bindButton = (TextView) view.findViewById(R.id.btn_bind);
		sendCodeButton.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		return view;
	}
	
	@Override
	protected void onDismissed() {
		super.onDismissed();
		// Stops pending countdown ticks so the handler no longer touches the send button once the
		// dialog has closed.
		handler.removeMessages(1);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_send:
			final String phoneNum = phoneEdit.getText().toString();
			if (!TextUtils.isEmpty(phoneNum) && isValidPhone(phoneNum)) {
				// Only the countdown re-enables the button, so a failed send still blocks a resend
				// until the countdown ends.
				sendCodeButton.setEnabled(false);
				sendSmsCode(phoneNum);
				countdown = 60;
				// Removing queued ticks first keeps a single countdown chain; the first tick is
				// handled at once, so the label shows 59 right away.
				handler.removeMessages(1);
				handler.sendEmptyMessage(1);
			} else {
				MessageUtil.showToastResource(context, R.string.phonenum_not_match);
			}
			break;
		case R.id.btn_bind:
			final String phoneToBind = phoneEdit.getText().toString();
			final String verifyCode = verifyCodeEdit.getText().toString();
			if (TextUtils.isEmpty(phoneToBind) || !isValidPhone(phoneToBind)) {
				MessageUtil.showToastResource(context, R.string.phonenum_not_match);
			} else if (TextUtils.isEmpty(verifyCode)) {
				MessageUtil.showToastResource(context, R.string.verify_code_not_match);
			} else {
				// Stays disabled until checkCodeFail or MSG_ERROR re-enables it or MSG_SUCCESS
				// closes the dialog, so a second tap can't start a second bind.
				bindButton.setEnabled(false);
				checkSmsCode(phoneToBind, verifyCode);
			}
			break;
		default:
			break;
		}
	}
	
	private void sendSmsCode(String phoneNum) {
		SMSSDK.getInstance().getSmsCodeAsyn(phoneNum, "YOUR_SMS_TEMPLATE_ID", new SmscodeListener() {
			@Override
			public void getCodeFail(int errno, String errmsg) {
				Logger.debug("BindPhoneNumDialog", "getCodeFail:" + errno + "_" + errmsg);
				MessageUtil.showToastResource(context, R.string.sms_code_error);
			}

			@Override
			public void getCodeSuccess(String uuid) {
				Logger.debug("BindPhoneNumDialog", "getCodeSuccess:" + uuid);
				MessageUtil.showToastResource(context, R.string.sms_code_succeed);
			}
		});
	}
	
	private void checkSmsCode(final String phoneNum, String code) {
		SMSSDK.getInstance().checkSmsCodeAsyn(phoneNum, code, new SmscheckListener() {
			@Override
			public void checkCodeFail(int errno, String errmsg) {
				Logger.debug("BindPhoneNumDialog", "checkCodeFail:" + errno + "_" + errmsg);
				MessageUtil.showToastResource(context, R.string.sms_code_check_error);
				bindButton.setEnabled(true);
			}

			@Override
			public void checkCodeSuccess(String uuid) {
				Logger.debug("BindPhoneNumDialog", "checkCodeSuccess:" + uuid);
				// Only a code that SMSSDK accepted reaches the server bind.
				bindPhone(phoneNum);
			}

		});
	}
	
	private void bindPhone(final String phoneNum) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The HTTP call runs off the UI thread; every UI change is posted to handler
					// instead of being made here.
					String url = buildBindUrl(phoneNum);
					Logger.info("bindPhone url", url);
					String result = HttpUtils.get(url);
					if (!TextUtils.isEmpty(result)) {
						Logger.info("bindPhone response", result);
						// The body is URL-decoded, then decrypted with AesCipher, then parsed; a
						// failure in any of these steps lands in the catch and ends as the generic
						// MSG_ERROR.
						String decoded = URLDecoder.decode(result, "utf-8");
						JSONObject responseJsonObject = new JSONObject(AesCipher.decrypt(decoded));
						Logger.info("bindPhone responseJsonObject", responseJsonObject.toString());
						int code = responseJsonObject.optInt("code");
						// 如果绑定成功，更新登录信息
						if (code == 200) {
							// Updates the shared user info in place; masterCode is only replaced
							// when the response carries a non-empty master_code.
							KoalaApplication.getInstance().getUserInfo().phone = phoneNum;
							String masterCode = responseJsonObject.optString("master_code");
							if (!TextUtils.isEmpty(masterCode)) {
								KoalaApplication.getInstance().getUserInfo().masterCode = masterCode;
							}
							handler.sendEmptyMessage(MSG_SUCCESS);
							return;
						} else {
							// A non-200 reply with an info field shows that server text; one
							// without it falls through to the generic error below.
							if (responseJsonObject.has("info")) {
								String info = responseJsonObject.optString("info");
								Message msg = new Message();
								msg.what = MSG_ERROR;
								msg.obj = info;
								handler.sendMessage(msg);
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached on an empty response, on a non-200 reply without info, or after an
				// exception; obj is null here, so the handler shows bind_error.
				handler.sendEmptyMessage(MSG_ERROR);
			}
		}).start();
	}
	
	/**
	 * Puts the common params, the phone and, when typed, the invite code into JSON, encrypts it
	 * with AesCipher and URL-encodes it as the info value. If any step throws, the base URL with
	 * an empty info value is returned and still requested.
	 */
	private String buildBindUrl(String phoneNum) {
		String url = "https://api.app.example/api2/message_verification?info=";
		try {
			JSONObject params = CommonParams.buildCommonParams(context);
			params.put("phone", phoneNum);
			String inviteCode = inviteCodeEdit.getText().toString();
			if (!TextUtils.isEmpty(inviteCode)) {
				params.put("master_code", inviteCode);
			}
			String appInfo = URLEncoder.encode(AesCipher.encrypt(params.toString()), "utf-8");
			url = "https://api.app.example/api2/message_verification?info=" + appInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * 手机号码验证：长度为11位即视为通过
	 * 
	 * @param phoneNum 手机号
	 * @return 是否通过验证
	 */
	private boolean isValidPhone(String phoneNum) {
		// Only the length is checked: "12345678901" passes, while a ten-digit string is rejected.
		return phoneNum.length() == 11;
	}
	
	/**
	 * Built without a Looper, so it runs messages on the thread that creates the dialog; it
	 * carries both the bind results from the worker thread and the countdown tick (what == 1).
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case MSG_ERROR:
				// A null obj from the generic error path falls back to the bind_error text.
				String errorMsgString = (String) msg.obj;
				if (TextUtils.isEmpty(errorMsgString)) {
					errorMsgString = context.getString(R.string.bind_error);
				}
				MessageUtil.showToast(context, errorMsgString);
				bindButton.setEnabled(true);
				break;
			case MSG_SUCCESS:
				MessageUtil.showToastResource(context, R.string.bind_succeed);
				// The listener is told before dismissal starts; dismiss only begins the close
				// animation.
				if (listener != null) {
					listener.onSuccess();
				}
				dismiss();
				break;
			case 1:
				// Trace: after a send, countdown goes from 60 to 59 on the first tick and then
				// drops by one every 1000 ms; at 0 the label is replaced with the resend text and
				// no further tick is queued, about 59 seconds later.
				countdown--;
				sendCodeButton.setText(context.getString(R.string.btn_verify_code_sended, countdown));
				if (countdown <= 0) {
					sendCodeButton.setEnabled(true);
					sendCodeButton.setText(R.string.btn_verify_code_resend);
				} else {
					// Removing first guarantees at most one pending tick.
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			}
		}
	};

}
