/*
 * Forwards toast requests to ToastUtils and shows a TipsDialog at most once per key, remembering
 * that in Prefs.
 */
package com.bralevo.shiwan.util;

import android.content.Context;

import com.bralevo.shiwan.dialog.TipsDialog;

/**
 * 消息处理工具类
 */
public class MessageUtil {

    /**
     * 弹出 Toast 消息
     */
    public static void showToastResource(Context context, int resource) {
        // The resource-id and string variants differ only in which ToastUtils overload they call,
        // and duration is passed through unchanged.
        ToastUtils.showToast(context, resource);
    }

    /**
     * 弹出 Toast 消息
     */
    public static void showToastResourceWithDuration(Context context, int resource, int duration) {
        ToastUtils.showToast(context, resource, duration);
    }

    /**
     * 弹出 Toast 消息
     */
    public static void showToast(Context context, String content) {
        ToastUtils.showToast(context, content);
    }

    /**
     * 弹出 Toast 消息
     */
    public static void showToastWithDuration(Context context, String content, int duration) {
        ToastUtils.showToast(context, content, duration);
    }

    /**
     * 弹出 Dialog，每个 key 只弹一次
     */
    public static void showDialogOnce(Context context, String preferenceKey,
                                      String title, String message) {
        // The flag key is the caller's key plus a suffix; for example, "guide" is stored as
        // "guide_showDialog".
        boolean shown = Prefs.getBoolean(context, preferenceKey + "_showDialog");
        if (!shown) {
            TipsDialog tipsDialog = new TipsDialog(context);
            tipsDialog.setTitleText(title);
            tipsDialog.setMessage(message);
            tipsDialog.show();
            // It is marked as shown right after show(), not on dismissal, so a dialog closed at
            // once still never returns.
            Prefs.putBoolean(context, preferenceKey + "_showDialog", true);
        }
    }
}
