/*
 * Reacts to package install and removal broadcasts. On removal it records the package name through
 * TaskDbUtils. On install it deletes that record and passes a matching task to the task controller
 * if it is not in status 6 and started less than 30 minutes ago, cancelling the task's alarm. It
 * then reports the stored install and activation tracking URLs. Each URL list is read from Prefs
 * under a key built from the package name and requested one URL at a time on a background thread,
 * then replaced with an empty list so a later install does not report it again.
 */
package com.bralevo.shiwan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AlarmUtil;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.Prefs;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class AppListenerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Logger.info("AppListenerReceiver", "action: " + action);
            }

            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // The data string has the form "package:com.example"; URI.create parses it and
                // getSchemeSpecificPart yields "com.example".
                String dataString = intent.getDataString();

                String pkgName = URI.create(dataString).getSchemeSpecificPart();
                if (!TextUtils.isEmpty(pkgName)) {
                    TaskDbUtils.addUninstall(context, pkgName);
                }
            }

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String dataString = intent.getDataString();

                final String pkgName = URI.create(dataString).getSchemeSpecificPart();
                if (!TextUtils.isEmpty(pkgName)) {

                    // A reinstall removes the uninstall record that the removal branch above wrote
                    // for the same package.
                    TaskDbUtils.deleteUninstall(context, pkgName); // 删除记录
                    // 未完成且未超时(30分钟)的任务
                    AppTask task = TaskDbUtils.queryTask(context, pkgName);
                    if (task != null) {
                        // 1800000 ms is 30 minutes. A task started 20 minutes ago (1200000 ms)
                        // passes, while one started 31 minutes ago does not. Tasks with status 6
                        // are skipped whatever their age.
                        if (task.status != 6 && System.currentTimeMillis() - task.startTime < 1800000L) {
                            KoalaApplication.getInstance().getTaskController().onAppInstalled(context, task);
                            // Cancels the alarm registered under this task's package name, only
                            // after the controller has been told of the install.
                            AlarmUtil.cancelAlarm(context, task.packageName);
                        }
                    }

                    //上报
                    final List<String> installTrackUrls  = Prefs.getStringList(context, "intall_track_"+pkgName);
                    final List<String> activeTrackUrls = Prefs.getStringList(context,"active_track_"+pkgName);
                    // Both lists are read on the main thread before any thread starts; a null or
                    // empty list sends no requests.
                    if (installTrackUrls != null && installTrackUrls.size() > 0){
                        Logger.info("AppListenerReceiver","广告安装成功trackingUrls size: "+installTrackUrls.size());
                        // Network requests may not run on the main thread, so each list is sent
                        // from its own new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i=0;i<installTrackUrls.size();i++){
                                    // http请求操作，需要子线程执行
                                    String url = installTrackUrls.get(i);
                                    // A failing URL is logged and skipped, so the remaining URLs
                                    // in the list are still requested.
                                    try {
                                        int statusCode = HttpUtils.requestStatusCode(url, "");
                                        Logger.info("AppListenerReceiver","广告安装成功上报code: "+ statusCode+"_url="+url);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Logger.info("AppListenerReceiver","广告安装成功上报失败url="+url);
                                    }
                                }
                                // Clears the list once every URL has been tried, whatever the
                                // status codes, so failed reports are not retried.
                                Prefs.putStringList(context, "intall_track_"+pkgName, new ArrayList<String>());
                        }
                        }).start();
                    }

                    // Same flow as the install report, using the list stored under "active_track_"
                    // plus the package name.
                    if (activeTrackUrls != null && activeTrackUrls.size() > 0){
                        Logger.info("AppListenerReceiver","广告激活上报trackingUrls size: "+activeTrackUrls.size());

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i=0;i<activeTrackUrls.size();i++){
                                    // http请求操作，需要子线程执行
                                    String url = activeTrackUrls.get(i);
                                    try {
                                        int statusCode = HttpUtils.requestStatusCode(url, "");
                                        Logger.info("AppListenerReceiver","广告激活上报code: "+statusCode+"_url="+url);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Logger.info("AppListenerReceiver","广告激活上报失败url="+url);
                                    }
                                }
                                // Clears the activation list after all its URLs have been tried,
                                // successful or not.
                                Prefs.putStringList(context,"active_track_"+pkgName, new ArrayList<String>());
                            }
                        }).start();
                    }
                }
            }
        }
    }
}
