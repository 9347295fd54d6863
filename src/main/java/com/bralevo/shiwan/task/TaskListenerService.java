/*
 * Tracks how long the user keeps a task's app in the foreground and reports progress to
 * TaskTipsService. onStartCommand loads the active tasks from the database and starts a
 * main-thread handler loop. About once a second that loop spawns a thread running scheduleCheck,
 * which finds the foreground package, adds 1000 ms to the matching task's finishTime, then either
 * saves the task or commits its completion. Results go back to the handler as what-2 messages, and
 * the handler turns each one into a start of TaskTipsService. The screen receiver stops the loop
 * when the screen turns off, and reloads the tasks and restarts the loop when it turns on; the
 * volatile fields are shared by the main thread and the poll threads.
 */
package com.bralevo.shiwan.task;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.PermissionUtil;
import com.bralevo.shiwan.util.Prefs;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TaskListenerService extends Service {
    /**
     * Set to the service itself in onCreate; the receiver, the handler and the poll threads all
     * read it from here.
     */
    private Context context;
    // Read and written by the main thread and the poll threads.
    private volatile HashMap<String, AppTask> tasks = new HashMap<>();
    /**
     * Foreground package from the previous tick; scheduleCheck falls back to it when getTopPackage
     * returns empty, and uses it to find the task to report as paused.
     */
    private volatile String lastPackage = "";
    /**
     * True after screen off or when no active task exists; a tick that sees it true does not queue
     * the next tick.
     */
    private volatile boolean paused;
    /**
     * Limits the paused tip to one per exit from a task app; cleared again when a task app is seen
     * in the foreground or when the loop restarts.
     */
    private volatile boolean tipShown;

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Dropping the queued tick first means no further tick runs while the screen is
                // off; a poll thread already started still finishes its own tick.
                handler.removeMessages(0);
                paused = true;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Reloading picks up the finishTime that each tick saved, so timing resumes where
                // it stopped; with no active tasks the loop stays stopped.
                tasks = TaskDbUtils.getActiveTaskMap(TaskListenerService.this.context);
                if (tasks.size() > 0) {
                    paused = false;
                    tipShown = false;
                    // Clearing before sending keeps a single tick chain; two chains would each add
                    // 1000 ms per second to the same task.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
            }

        }
    };

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    handler.removeMessages(0);
                    // The poll work runs on a new thread while the next tick is queued here, so
                    // ticks follow each other about 1000 ms apart whether or not the previous
                    // thread has finished.
                    scheduleCheck();
                    // A task removed by the thread just started is only seen by a later tick; once
                    // the map is empty, no further tick is queued.
                    if (tasks.size() > 0 && !paused) {
                        handler.sendEmptyMessageDelayed(0, 1000);
                    }
                    break;
                case 2:
                    //into show tips view.
                    Bundle data = msg.getData();
                    // Keys match the bundles built in scheduleCheck; the values pass unchanged to
                    // showTips.
                    String appName = data.getString("appName");
                    String packageName = data.getString("packageName");
                    int state = data.getInt("state");
                    int time = data.getInt("time");
                    boolean show = data.getBoolean("show");
                    showTips(appName,packageName,state,time,show);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each call is a separate startService, delivered to TaskTipsService.onStartCommand with these
     * extras under the same keys.
     */
    private void showTips(String appName,String packageName,int state,int time,boolean show) {
        Intent intent = new Intent(context,TaskTipsService.class);
        intent.putExtra("show",show);
        intent.putExtra("state",state);
        intent.putExtra("appName",appName);
        intent.putExtra("packageName",packageName);
        intent.putExtra("time",time);
        context.startService(intent);
    }

    @SuppressWarnings("ResourceType")
    private Field lastEventField = null;
    @SuppressWarnings("ResourceType")
    private String getTopPackage() {
        String topPackage = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (PermissionUtil.hasUsagePermission(context)) {
                long time = System.currentTimeMillis();
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                if (usageStatsManager != null) {
                    // Daily-bucket stats for the last 10 seconds, keyed by getLastTimeUsed, so
                    // lastKey picks the most recent entry; for example, entries used at 1000 and
                    // 5000 report the package used at 5000, and on equal times the later entry
                    // replaces the earlier one.
                    List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10000, time);
                    if (stats != null && stats.size() > 0) {
                        SortedMap<Long, UsageStats> statsMap = new TreeMap<>();
                        for (UsageStats usageStats : stats) {
                            if (lastEventField == null) {
                                try {
                                    lastEventField = UsageStats.class.getField("mLastEvent");
                                } catch (NoSuchFieldException e) {
                                    // Leaving the loop here keeps statsMap empty, so the call
                                    // returns an empty package, scheduleCheck falls back to
                                    // lastPackage, and the next call tries the lookup again.
                                    break;
                                }
                            }
                            if (lastEventField != null) {
                                try {
                                    int value = lastEventField.getInt(usageStats);
                                    // Only apps whose last event moved them to the foreground
                                    // count, so an app that has since gone to the background is
                                    // not reported.
                                    if (value == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                        statsMap.put(usageStats.getLastTimeUsed(), usageStats);
                                    }
                                } catch (IllegalAccessException ignored) {
                                    break;
                                }
                            } else {
                                statsMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                        }
                        if (!statsMap.isEmpty()) {
                            topPackage = statsMap.get(statsMap.lastKey()).getPackageName();
                        }
                    }
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Below Lollipop the top activity of the first running task is used, with the first
            // running process name as the fallback when that is empty.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
            topPackage = foregroundTaskInfo.topActivity.getPackageName();
            if (TextUtils.isEmpty(topPackage)) {
                topPackage = am.getRunningAppProcesses().get(0).processName;
            }
        }
        Logger.info("getTopProcess", "packageName: " + topPackage);
        return topPackage;
    }

    public void scheduleCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String packageName = getTopPackage ();
                // Falling back keeps the previous package; if that is a task app, its time keeps
                // counting on ticks where the foreground read fails.
                if (TextUtils.isEmpty(packageName)) packageName = lastPackage;
                AppTask task = tasks.get(packageName);
                if (task != null) { //存在的任务
                    // Remembering the task app here lets the paused tip name it once the user
                    // leaves it.
                    lastPackage = packageName;
                    tipShown = false;
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("appName", task.name);
                    bundle.putString("packageName", task.packageName);
                    bundle.putInt("state", TaskTipsService.STATE_RUNNING);
                    // Sends taskTime - finishTime: 60000 and 15000 give 45000, shown as "45秒".
                    bundle.putInt("time", (int) (task.taskTime - task.finishTime));
                    bundle.putBoolean("show", true);
                    message.setData(bundle);
                    message.what = 2;
                    handler.sendMessage(message);

                    // Each tick adds 1000 to finishTime, matching the 1000 ms poll delay.
                    // Completion is reached when finishTime reaches taskTime.
                    task.finishTime = task.finishTime + 1000;
                    if (task.finishTime >= task.taskTime) {
                        // task complete
                        task.status = 6;
                        // Removed before the commit, so a tick that starts while the commit is
                        // still running does not complete it again.
                        tasks.remove(task.packageName);
                        // State, score and the completion marker are updated only if this commit
                        // succeeds. The completed tip below is sent either way.
                        if (ApiRequests.commitTaskStatusSync(context, task)) {
                            // Status, score and marker are saved only after a successful commit.
                            TaskDbUtils.updateTaskState(context,task.packageName,6);
                            Prefs.putLong(context, "me_score", Prefs.getLong(context, "me_score") + 1);
                            // TaskController.showCompletionDialog reads this marker and clears it
                            // only because the status-6 state was stored just above.
                            Prefs.putString(context, "task_complete_packageName", task.packageName);
                            // For opType 2, the completed task is stored again through
                            // TaskDbUtils.addSignTask with sign fields starting at today, 0 and 7.
                            if (task.opType == 2) { //check_in task complete
                                task.lastSignDay = DateUtils.today();
                                task.signCount = 0;
                                task.signMaxCount = 7;
                                TaskDbUtils.addSignTask(context,task);
                            }
                        }
                        /**
                         * notify task complete message.
                         */
                        Message msg = new Message();
                        // The completed tip carries time 0; TaskTipsService shows it for 5 seconds
                        // and cancels the app's notification instead of updating it.
                        Bundle completedBundle = new Bundle();
                        completedBundle.putString("appName",task.name);
                        completedBundle.putString("packageName",task.packageName);
                        completedBundle.putInt("state",TaskTipsService.STATE_COMPLETED);
                        completedBundle.putInt("time",0);
                        completedBundle.putBoolean("show",true);
                        msg.setData(completedBundle);
                        msg.what = 2;
                        handler.sendMessage(msg);

                    } else {
                        // Progress is saved every tick, so a reload from the database resumes from
                        // the current finishTime.
                        TaskDbUtils.updateTask(context, task);
                    }
                } else {
                    // 不在执行任务中
                    if (!tipShown) {
                        // Set before the lookup, so at most one paused tip is sent until a task
                        // app is in the foreground again.
                        tipShown = true;
                        // lastPackage still names the previous tick's package; a task that has
                        // just completed is no longer in the map, so no paused tip follows its
                        // completion.
                        AppTask lastTask = tasks.get(lastPackage);
                        if (lastTask != null) {
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("appName", lastTask.name);
                            bundle.putString("packageName", lastTask.packageName);
                            bundle.putInt("state", TaskTipsService.STATE_PAUSED);
                            // Remaining time in ms, for example 60000 minus 15000 gives 45000.
                            bundle.putInt("time", (int) (lastTask.taskTime - lastTask.finishTime));
                            bundle.putBoolean("show", true);
                            message.setData(bundle);
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                    // Stores the current non-task package, so a failed foreground read on the next
                    // tick does not resume a task.
                    lastPackage = packageName;
                }
            }
        }).start();
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen on and off broadcasts are delivered only to receivers registered at runtime,
        // which is why the receiver is registered here.
        registerReceiver(screenReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        // Only queued ticks and tips are dropped; a poll thread already running still completes
        // its tick.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start replaces the map with a fresh load, which includes the finishTime that
            // every tick saved.
            tasks = TaskDbUtils.getActiveTaskMap(context);
            String packageName = intent.getStringExtra("packageName");
            if (!TextUtils.isEmpty(packageName)) {
                // The TaskTipsService notification puts the task's package in its intent, so
                // tapping it reopens that app before timing resumes.
                AppUtil.openApp(context,packageName);
            }
            if (tasks.size() > 0) {
               paused = false;
               tipShown = false;
               handler.removeMessages(0);
               handler.sendEmptyMessage(0);
            } else {
                // With no active task the loop stops and stays stopped until a later start or
                // screen-on finds tasks.
                handler.removeMessages(0);
                paused = true;
            }
        }
        // A restart that delivers a null intent skips all of the above.
        return super.onStartCommand(intent, flags, startId);
    }
}
