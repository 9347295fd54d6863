/*
 * Process-wide singleton that, when the app starts, checks the app's signing certificate outside
 * debug builds, initialises the SMS, API and Bmob SDKs, creates the shared TaskController, caches
 * the WebView user agent in Prefs and reads the channel from manifest meta-data. Other code
 * reaches it through getInstance and reads or replaces the shared user, sign-in task and
 * downloading-URL list it holds. instance is assigned only inside onCreate, so getInstance returns
 * null before that point.
 */
package com.bralevo.shiwan.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import cn.bmob.v3.Bmob;
import cn.jpush.sms.SMSSDK;

import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.model.AdTask;
import com.bralevo.shiwan.model.UserInfo2;
import com.bralevo.shiwan.task.TaskController;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.Md5Utils;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.SignatureUtil;

import java.util.ArrayList;

public class KoalaApplication extends Application {

	public static KoalaApplication instance;

	private TaskController taskController;

	private AdTask signInfo;
	private UserInfo2 userInfo;
	/**
	 * Handed out by reference from getDownloadingUrls, so callers change this one list directly;
	 * nothing here synchronizes access to it.
	 */
	private ArrayList<String> downloadingUrls = new ArrayList<String>();
	private String signature;
	/**
	 * Keeps "default" only when the package lookup throws; if the meta-data has no UMENG_CHANNEL
	 * entry, getString returns null and channel becomes null.
	 */
	private String channel = "default";

	public static synchronized KoalaApplication getInstance() {
		return instance;
	}

	/**
	 * Starting with an empty UserInfo2 means getUserInfo returns a usable object before any login
	 * data arrives, unless setUserInfo is later given null.
	 */
	public KoalaApplication() {
		userInfo = new UserInfo2();
	}

	public void setSignInfo(AdTask signInfo) {
		this.signInfo = signInfo;
	}

	public void setUserInfo(UserInfo2 userInfo) {
		this.userInfo = userInfo;
	}

	public TaskController getTaskController() {
		return taskController;
	}

	public ArrayList<String> getDownloadingUrls() {
		return downloadingUrls;
	}

	public UserInfo2 getUserInfo() {
		return userInfo;
	}

	public AdTask getSignInfo() {
		return signInfo;
	}

	public String getSignature() {
		return signature;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		signature = SignatureUtil.getSignature(this);
		// 非调试版本校验签名，不匹配则退出
		if (!Logger.DEBUG) {
			// Compares the MD5 of the signing signature, ignoring case, with a fixed digest; a
			// mismatch ends the process before any SDK is initialised or instance is set.
			if (!"b047b87fd3446d9a0418b76c4372f12f".equalsIgnoreCase(Md5Utils.md5(signature))) {
				System.exit(0);
			}
		}
		SMSSDK.getInstance().initSdk(this);
		ApiRequests.init(this);
		// Set after the SMS and API init calls, so getInstance still returns null while those two
		// calls run.
		instance = this;
		taskController = new TaskController();
		Bmob.initialize(this, "YOUR_BMOB_APPLICATION_ID", "bmob");
		// A WebView is built here only to read its default user-agent string, which is stored
		// under the "browser_ua" key.
		WebView webview = new WebView(this);
		webview.layout(0, 0, 0, 0);
		String ua = webview.getSettings().getUserAgentString();
		Prefs.putString(this, "browser_ua", ua);
		try {
			ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);
			channel = info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
