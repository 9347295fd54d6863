/*
 * Stand-in for the Tencent QQ open SDK (not served by any registry). The QQ app is the host:
 * shareToQQ hands the share Bundle to it as the extras of an Intent (package QQ_PACKAGE, action
 * ACTION_SHARE, plus the extra "appid"); the Bundle's own "cflag" (1) asks for QZone. If no app
 * takes the Intent the listener gets onError, else onComplete with {"ret":0}.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_SHARE = "com.tencent.mobileqq.action.SHARE";
	public static final int ERROR_QQ_NOT_INSTALLED = -6;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(ACTION_SHARE).setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appid", appId);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", QQ_PACKAGE));
			return;
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", e.getMessage()));
			return;
		}
		// onComplete comes as soon as QQ starts, before anything is shared, unlike the real SDK,
		// which reports the outcome only once QQ returns to the app.
		try {
			listener.onComplete(new JSONObject().put("ret", 0));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
