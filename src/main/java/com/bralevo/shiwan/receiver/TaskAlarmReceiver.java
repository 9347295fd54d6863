/*
 * When a task alarm fires, looks up the task for the package named in the "packageName" extra,
 * marks it status 4 in memory and in the database, and submits it through
 * ApiRequests.commitTaskStatus, logging whether the submission succeeded. If no task is stored for
 * the package, nothing happens.
 */
package com.bralevo.shiwan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.Logger;

public class TaskAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            String packageName = intent.getStringExtra("packageName");
            Logger.info("任务超时", "packageName: " + packageName);

            // 任务超时
            final AppTask task = TaskDbUtils.queryTask(context, packageName);
            if (task != null) {
                // The status is set on the object as well, so the task passed to commitTaskStatus
                // carries the same status 4 that is written to the database.
                task.status = 4;
                TaskDbUtils.updateTaskState(context, packageName, 4);

                // 提交任务执行状态
                ApiRequests.commitTaskStatus(context, task, new ApiRequests.TaskStatusCallback() {
                    @Override
                    public void onSuccess() {
                        Logger.info("任务超时", "任务失败状态提交成功");
                    }

                    @Override
                    public void onFailure() {
                        Logger.info("任务超时", "任务失败状态提交失败");
                    }
                });
            }
        }
    }


}
