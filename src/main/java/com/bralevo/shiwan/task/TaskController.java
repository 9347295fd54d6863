package com.bralevo.shiwan.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.dialog.TaskCompleteDialog;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.Prefs;

public class TaskController {

    /**
     * Called by a task list when it comes to the front: a task completed meanwhile is announced
     * on it.
     */
    public void setCurrentActivity(Activity activity) {
        showCompletionDialog(activity);
    }

    /**
     * The marker is cleared only when the stored task has status 6. Otherwise it stays for a later
     * call.
     */
    public void showCompletionDialog(Context context) {
        String packageName = Prefs.getString(context,"task_complete_packageName");
        if (!TextUtils.isEmpty(packageName)) {
            AppTask task = TaskDbUtils.queryTask(context,packageName);
            if (task != null && task.status == 6) {
                Prefs.putString(context,"task_complete_packageName","");
                TaskCompleteDialog dialog = new TaskCompleteDialog(context);
                dialog.setContent(task.tip);
                dialog.show();
            }
        }
    }

    /**
     * start an task.
     */
    public void launchTask(Context context, AppTask task) {
        startTask(context,task);
    }

    /**
     * Launches the task's app, marks the task as started and starts the
     * listener service unless the task type is 3.
     */
    public void startTask(Context context,AppTask task) {
        Logger.info("startTask","开始任务");
        AppUtil.openApp(context,task.packageName);
        task.status = 5;
        // The commit is asynchronous with no callback, and the local state is written regardless.
        ApiRequests.commitTaskStatus(context,task,null);
        TaskDbUtils.updateTaskState(context,task.packageName,5);
        if (task.opType != 3) {
            context.startService(new Intent(context,TaskListenerService.class));
        }
    }

    /**
     * The task's app was installed within the task's time: the task starts.
     */
    public void onAppInstalled(Context context, AppTask task) {
        startTask(context,task);
    }
}
