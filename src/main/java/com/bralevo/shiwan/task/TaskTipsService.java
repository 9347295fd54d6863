/*
 * Shows a task's progress as a floating overlay at the top of the screen and as a notification,
 * driven by start intents from TaskListenerService.showTips. onStartCommand copies the extras into
 * fields, derives the notification id from the app name, then shows or hides the overlay and posts
 * or cancels the notification. Completed and paused tips hide the overlay after 5 seconds through
 * the handler, while running tips clear any pending hide so the overlay stays up while the timer
 * counts. Closing the overlay adds the app to dismissedApps, which stops further overlays for that
 * app while this service instance lives; its notification still updates.
 */
package com.bralevo.shiwan.task;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.activity.HomeActivity;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.SpanUtils;

import java.util.ArrayList;

public class TaskTipsService extends Service {

    /**
     * Values TaskListenerService sends under the "state" extra.
     */
    public final static int STATE_RUNNING = 0;
    public final static int STATE_PAUSED = 1;
    public final static int STATE_COMPLETED = 2;

    private String tag = "TaskTipsService";
    private Context context;
    private View rootView = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams;
    private TextView titleView;
    private TextView secondView;
    private ImageView closeView;
    private String appName;
    private String packageName;
    private int state;
    private int time;
    /**
     * Names of apps whose overlay the user closed; held only in memory, so the list starts empty
     * whenever the service object is created again.
     */
    private ArrayList<String> dismissedApps = new ArrayList<>();
    private NotificationManager notificationManager;
    private RemoteViews notifyView;
    private Notification notification;
    /**
     * Hash of the latest non-empty app name; an intent with an empty name keeps the previous id.
     */
    private int notifyId;

    /**
     * Message 0 is the delayed hide that onStartCommand queues for completed and paused tips.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    handler.removeMessages(0);
                    hideView();
                    break;
            }
        }
    };

    /**
     * Builds a new RemoteViews and Notification on every call, so each update replaces the
     * notification posted under notifyId.
     */
    private void showNotification(String appName,int state,int time) {
        Logger.debug(tag, "showNotify");

        notifyView = new RemoteViews(getPackageName(), R.layout.notify_task_tips_view);

        // Tapping restarts TaskListenerService, which relaunches this package. The request code is
        // the notification's id, so each app's notification keeps its own PendingIntent, whose
        // extra FLAG_UPDATE_CURRENT replaces on that app's next call.
        Intent intent = new Intent(context,TaskListenerService.class);
        intent.putExtra("packageName",packageName);
        PendingIntent pendingIntent = PendingIntent.getService(this,notifyId,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContent(notifyView);
        notification = builder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        notifyView.setTextViewText(R.id.tv_title, "正在试玩应用[" + appName + "]");
        SpannableString second;
        if (state == STATE_COMPLETED) {
            secondView.setText("任务已完成");
            notifyView.setTextViewText(R.id.tv_second,"任务已完成");
            notifyView.setTextColor(R.id.tv_second,context.getResources().getColor(R.color.blue));
        } else if (state == STATE_RUNNING) {
            notifyView.setTextColor(R.id.tv_second,context.getResources().getColor(R.color.secondary_textcolor));
            // time is in ms and divided as an int, so 45000 shows 45 seconds and 999 shows 0
            // seconds.
            String sec = time / 1000 + "秒";
            String msg = String.format("剩余试玩时间%s", sec);
            // The full message and the seconds text are handed to SpanUtils.colorSpan together
            // with the blue color.
            second = SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), msg, sec);
            notifyView.setTextViewText(R.id.tv_second,second);
        } else if (state == STATE_PAUSED && !TextUtils.isEmpty(appName)) {
            notifyView.setTextViewText(R.id.tv_title, "应用[" + appName + "]关闭,试玩暂停");
            notifyView.setTextColor(R.id.tv_second,context.getResources().getColor(R.color.secondary_textcolor));
            String sec = time / 1000 + "秒";
            String msg = String.format("剩余试玩时间%s", sec);
            second = SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), msg, sec);
            notifyView.setTextViewText(R.id.tv_second,second);
        }
        // Fetched once and kept; hideNotification only cancels when an earlier show has set it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (notificationManager != null && notification != null) {
            notificationManager.notify(notifyId,notification);
        }
    }

    private void hideNotification() {
        Logger.debug(tag, "hideNotify");
        if (notificationManager != null) {
            notificationManager.cancel(notifyId);
        }
        notification = null;
        notifyView = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // show defaults to false, so an intent without it hides the overlay.
            boolean show = intent.getBooleanExtra("show", false);
            appName = intent.getStringExtra("appName");
            packageName = intent.getStringExtra("packageName");
            // A missing state counts as running.
            state = intent.getIntExtra("state", STATE_RUNNING);
            time = intent.getIntExtra("time", 0);

            if (!TextUtils.isEmpty(appName)) {
                // The same app name always gives the same id, so updates for one app replace a
                // single notification and different apps get separate ones.
                notifyId = appName.hashCode();
            }

            if (show) {
                // A dismissed app gets no overlay, but the notification code below still runs for
                // it.
                if (!dismissedApps.contains(appName)) {
                    showView(appName,state,time);
                    // Completed and paused tips restart a 5 second hide; running tips clear every
                    // queued message and runnable, including the one showView posts, so the
                    // overlay stays until a later tip or the close button.
                    if (state == STATE_COMPLETED || state == STATE_PAUSED) {
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 5000);
                    } else {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            } else {
                hideView();
            }

            if (state == STATE_COMPLETED) {
                // Cancels under the current notifyId, the hash of this tip's app name when one was
                // given.
                hideNotification();
            } else {
                if (!TextUtils.isEmpty(appName)) {
                    showNotification(appName,state,time);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Inflates the overlay on the first call only and reuses its views afterwards.
     */
    private void showView(String appName,int state,int time) {
        Logger.debug(tag, "showView");
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.layout_task_tips_view, null);
            titleView = (TextView) rootView.findViewById(R.id.tv_title);
            secondView = (TextView) rootView.findViewById(R.id.tv_second);
            closeView = (ImageView) rootView.findViewById(R.id.iv_close);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the appName field, which names the app of the latest intent rather
                    // than the one shown when the listener was created.
                    dismissedApps.add(TaskTipsService.this.appName);
                    hideView();
                }
            });
        }

        titleView.setText("正在试玩应用[" + appName + "]");
        SpannableString second;
        // Cleared first so that only a completed overlay reacts to a tap.
        rootView.setOnClickListener(null);
        if (state == STATE_COMPLETED) {
            titleView.setText("[" + appName + "]任务已完成");
            // 任务完成
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("WrongConstant")
                public void onClick(View v) {
                    hideView();
                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            secondView.setText("点击返回示例应用继续做任务");
            secondView.setTextColor(context.getResources().getColor(R.color.primary_textcolor));
            // A second 5-second hide on the service's handler, so a running update cancels it too.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView();
                }
            },5000);
        } else if (state == STATE_RUNNING) {
            secondView.setTextColor(context.getResources().getColor(R.color.primary_textcolor));
            String sec = time / 1000 + "秒";
            String msg = String.format("剩余试玩时间%s", sec);
            second = SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), msg, sec);
            secondView.setText(second);
        } else if (state == STATE_PAUSED) {
            titleView.setText("应用[" + appName + "]关闭,试玩暂停");
            secondView.setTextColor(context.getResources().getColor(R.color.primary_textcolor));
            String sec = time / 1000 + "秒";
            String msg = String.format("剩余试玩时间%s", sec);
            second = SpanUtils.colorSpan(context.getResources().getColor(R.color.blue), msg, sec);
            secondView.setText(second);
        }

        // Built once: TYPE_TOAST from KitKat on and TYPE_PHONE before, not focusable so input
        // stays with the app underneath, full width and anchored at the top left.
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        // isShown is false before the first add and after hideView removed the view, so the view
        // is added again; otherwise only its layout is updated.
        if (rootView == null || !rootView.isShown()) {
            windowManager.addView(rootView, layoutParams);
            // The listener removes itself after the first layout, so the slide-in animation plays
            // once per add.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    Animation in = AnimationUtils.loadAnimation(context, R.anim.in_from_top);
                    rootView.startAnimation(in);
                }
            });
        } else {
            windowManager.updateViewLayout(rootView,layoutParams);
        }
    }
    public void hideView(){
        Log.i(tag, "hideView");
        // Checking isShown lets the delayed message and the posted runnable both call hideView
        // without a second removeView.
        if (rootView != null && rootView.isShown()){
            windowManager.removeView(rootView);
        }
    }
}
