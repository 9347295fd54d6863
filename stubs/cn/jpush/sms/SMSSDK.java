/*
 * Stand-in for the JPush SMS verification SDK (not served by any registry). It sends no SMS: it
 * issues a random 6-digit code per phone number, kept in this process (lastCode reads it, as the
 * phone's owner would), and accepts that code once for that phone only. Listeners are called on
 * the main thread.
 */
package cn.jpush.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

public class SMSSDK {

	public static final int ERROR_NOT_INITIALIZED = 3001;
	public static final int ERROR_INVALID_PHONE = 3002;
	public static final int ERROR_WRONG_CODE = 3003;

	private static final SMSSDK instance = new SMSSDK();

	/** phone -> {code, uuid} of the code issued and not yet used. */
	private final Map<String, String[]> issued = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean initialized;

	public static SMSSDK getInstance() {
		return instance;
	}

	/** The code issued for the phone and not yet accepted, or null. */
	public static String lastCode(String phone) {
		synchronized (instance.issued) {
			String[] entry = instance.issued.get(phone);
			return entry == null ? null : entry[0];
		}
	}

	public void initSdk(Context context) {
		initialized = true;
	}

	/** templateId chooses the text of the SMS, which this stand-in does not send. */
	public void getSmsCodeAsyn(String phone, String templateId, final SmscodeListener listener) {
		if (!initialized || TextUtils.isEmpty(phone)) {
			final boolean badPhone = initialized;
			post(new Runnable() {
				@Override
				public void run() {
					listener.getCodeFail(badPhone ? ERROR_INVALID_PHONE : ERROR_NOT_INITIALIZED,
							badPhone ? "invalid phone number" : "SMSSDK.initSdk was not called");
				}
			});
			return;
		}
		final String uuid = UUID.randomUUID().toString();
		// The code is drawn on the device and kept in memory here; with the real SDK it is made on
		// the server and reaches the user only by SMS, so the app never sees it.
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		synchronized (issued) {
			issued.put(phone, new String[] {code, uuid});
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.getCodeSuccess(uuid);
			}
		});
	}

	public void checkSmsCodeAsyn(String phone, String code, final SmscheckListener listener) {
		final String[] entry;
		synchronized (issued) {
			String[] candidate = issued.get(phone);
			entry = candidate != null && candidate[0].equals(code) ? issued.remove(phone) : null;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (entry != null) {
					listener.checkCodeSuccess(entry[1]);
				} else {
					listener.checkCodeFail(ERROR_WRONG_CODE, "wrong verification code");
				}
			}
		});
	}

	private static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
