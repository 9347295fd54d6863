/*
 * Shows a Toast from any thread. The overloads resolve string resources and default to
 * LENGTH_SHORT, then hand off to the last overload. That overload shows the toast at once on the
 * main thread, or posts the same call to the main looper from any other thread.
 */
package com.bralevo.shiwan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具，可在任意线程调用（非主线程时转到主线程显示）
 */
public class ToastUtils {

    public static void showToast(Context context, int resource) {
        // The resource lookup runs on the calling thread, before any switch to the main thread.
        showToast(context, context.getString(resource), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resource, int duration) {
        showToast(context, context.getString(resource), duration);
    }

    public static void showToast(Context context, String content) {
        showToast(context, content, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final String content, final int duration) {
        // Comparing loopers is how the main thread is detected. Toast needs a thread with a
        // Looper, and other threads usually have none.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, content, duration).show();
        } else {
            // The posted toast shows later, so the captured context must still be usable then. A
            // new Handler is created on every call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, content, duration).show();
                }
            });
        }
    }
}
