/*
 * Shows a pull-to-refresh list of tasks fetched from the server and lets the user start, open,
 * install or sign in to each one. loadTasks fetches an encrypted list on a worker thread, filters
 * and parses it into AdInfo rows in taskList, and posts the outcome to listHandler. listHandler
 * copies the rows into TaskAdapter and calls refreshTaskState, which sets each row's button label
 * from the local task database, install state and download state. A button tap goes to
 * startQuickTask or onTaskClicked; both ask the server to start the task and continue in
 * taskHandler, which opens a quick-task page, opens a link and commits status later, or starts an
 * APK download. While any row is downloading, pollHandler rereads its progress every two seconds;
 * refreshTaskState restarts that polling.
 */
package com.bralevo.shiwan.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.api.CommonParams;
import com.bralevo.shiwan.api.HttpUtils;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.database.DownloadDao;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.dialog.PackageUsageDialog;
import com.bralevo.shiwan.download.AppUpdateDownloader;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AesCipher;
import com.bralevo.shiwan.util.AlarmUtil;
import com.bralevo.shiwan.util.AppUtil;
import com.bralevo.shiwan.util.BitmapUtil;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.MoneyUtil;
import com.bralevo.shiwan.util.PermissionUtil;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.ShareHelper;
import com.bralevo.shiwan.util.TitleBar;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 任务下载页
 *
 */
public class DownloadTasksActivity extends BaseFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Codes for listHandler only; they share numbers with MSG_TASK_* but go to a different
     * handler, so they never mix.
     */
    private static final int MSG_LOAD_FAILED = 1;
    private static final int MSG_LOAD_SUCCESS = 2;
    private SwipeRefreshLayout refreshLayout;
    private TaskAdapter adapter;
    private ListView listView;
    private ProgressBar loadingBar;
    private ImageView refreshButton;
    private TextView emptyView;
    /**
     * Set to true in loadTasks before its thread starts and back to false only in listHandler, so
     * it blocks a second load, the refresh button and the swipe gesture for the whole fetch.
     */
    private boolean loading;
    /**
     * Filled again on the loader thread for each load; an entry whose package is in this list is
     * dropped when the entry has ad_app_filter set.
     */
    private ArrayList<String> uninstalledPackages;

    /**
     * Staging list that the loader thread appends to; the adapter keeps its own copy, so rows
     * appear only after setTasks. Every caller of loadTasks clears it first, so results from two
     * loads never pile up.
     */
    private ArrayList<AdInfo> taskList = new ArrayList<AdInfo>();

    /**
     * Built in a field initializer, so it runs on the main thread and may touch views. It receives
     * the one result message each loadTasks thread sends and hides the center spinner for both
     * outcomes.
     */
    Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingBar.setVisibility(View.GONE);
            switch (msg.what) {
            case MSG_LOAD_SUCCESS:
                loading = false;
                // Copies the rows into the adapter, then works out the button labels at once. This
                // pass runs on the main thread and does database queries for each row.
                if (taskList.size() > 0) {
                    adapter.setTasks(taskList);
                    refreshTaskState(true);
                    refreshLayout.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    // For an empty list the no-task text is shown and the view is disabled, so
                    // tapping it does not start another load.
                    refreshLayout.setVisibility(View.GONE);
                    emptyView.setText(R.string.no_task);
                    emptyView.setEnabled(false);
                    emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_task,
                            0, 0);
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                break;
            // After a failure the empty view is enabled, and its click listener from initViews
            // clears taskList and loads again.
            case MSG_LOAD_FAILED:
                loading = false;
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                refreshLayout.setVisibility(View.GONE);
                emptyView.setText(R.string.network_error_retry);
                emptyView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                emptyView.setEnabled(true);
                emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };

    private static final int MSG_TASK_READY = 1;
    private static final int MSG_TASK_ERROR = 2;
    /**
     * Receives the outcome of ApiRequests.startTask from startQuickTask and onTaskClicked. On
     * MSG_TASK_READY msg.obj is the AdInfo; on MSG_TASK_ERROR it is the error text. The callbacks
     * post Messages so that this code runs on the main thread.
     */
    Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_TASK_READY:
                final AdInfo adInfo = (AdInfo) msg.obj;

                // Op type 7 stores a local record with status 7 and the current start time, then
                // opens HtmlQuickTaskActivity for a result.
                if (adInfo.ad_op_type == 7) {

                    AppTask appTask = new AppTask();
                    appTask.taskId = adInfo.ad_id;
                    appTask.status = 7;
                    appTask.name = adInfo.ad_name;
                    appTask.packageName = adInfo.ad_packname;
                    appTask.tip = adInfo.ad_tip;
                    appTask.finishTime = 0;
                    appTask.taskTime = adInfo.ad_task_time;
                    appTask.opType = adInfo.ad_op_type;
                    appTask.startTime = System.currentTimeMillis();
                    appTask.price = adInfo.ad_price;
                    appTask.icon = adInfo.ad_icon;
                    appTask.downloadUrl = adInfo.ad_download;

                    if (appTask.taskTime == 0) {
                        appTask.taskTime = 60000; //1 minutes
                    }

                    // 创建闹钟
                    AlarmUtil.createAlarm(context, adInfo.ad_packname, 30);

                    // 保存到数据库
                    TaskDbUtils.addTask(context, appTask);

                    Intent intent = new Intent(context, HtmlQuickTaskActivity.class);
                    intent.putExtra("advertInfo", adInfo);
                    startActivityForResult(intent, 0);

                    // The dialog was shown just before startTask was called; every branch here has
                    // to close it. The download branch closes it inside startAdDownload.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } else if (adInfo.ad_op_type == 8) {
                    // Op type 8 opens the link right away, then stores a record with status 7 and
                    // today's day of month and month under keys made from the package name.
                    ShareHelper.openUrl(context, adInfo.ad_download);

                    AppTask appTask = new AppTask();
                    appTask.taskId = adInfo.ad_id;
                    appTask.status = 7;
                    appTask.name = adInfo.ad_name;
                    appTask.packageName = adInfo.ad_packname;
                    appTask.tip = adInfo.ad_tip;
                    appTask.finishTime = 0;
                    appTask.taskTime = adInfo.ad_task_time;
                    appTask.opType = adInfo.ad_op_type;
                    appTask.startTime = System.currentTimeMillis();
                    appTask.price = adInfo.ad_price;
                    appTask.icon = adInfo.ad_icon;
                    appTask.downloadUrl = adInfo.ad_download;
                    if (appTask.taskTime == 0) {
                        appTask.taskTime = 60000; //1 minutes
                    }
                    TaskDbUtils.addTask(context, appTask);
                    // loadTasks later compares these two values with the current date and keeps a
                    // completable op-type-8 entry only on the same day. Calendar.MONTH is
                    // zero-based, but both sides use it, so the comparison holds.
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    int month = Calendar.getInstance().get(Calendar.MONTH);
                    Prefs.putInt(context, "qun_day" + adInfo.ad_packname, day);
                    Prefs.putInt(context, "qun_month" + adInfo.ad_packname, month);
                    // After 10000 ms the record is read again, marked status 6 and sent to the
                    // server. Only on success is status 6 stored locally and the labels worked out
                    // again. If the record is gone, or the commit fails, the local status stays 7.
                    taskHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            AppTask mTask = TaskDbUtils.queryTask(context, adInfo.ad_packname);
                            if (mTask != null) {
                                mTask.status = 6;
                                ApiRequests.commitTaskStatus(context, mTask,
                                        new ApiRequests.TaskStatusCallback() {

                                    @Override
                                    public void onSuccess() {
                                        TaskDbUtils.updateTaskState(context, adInfo.ad_packname,
                                                6);
                                        // This runs the whole label pass, with its database
                                        // queries, on the main thread; refreshTaskState itself
                                        // posts only the redraw.
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                refreshTaskState(true);
                                            }
                                        });

                                    }

                                    @Override
                                    public void onFailure() {

                                    }
                                });
                            }
                        }

                    }, 10000);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                } else {
                    // Every other op type (1 and 2 reach here) downloads the APK; startAdDownload
                    // closes the dialog.
                    startAdDownload(adInfo);
                }
                break;
            case MSG_TASK_ERROR:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MessageUtil.showToast(context, (String) msg.obj);
                break;
            }
        }
    };
    private ProgressDialog progressDialog;
    private PackageUsageDialog noticeDialog;

    /**
     * Works out each row's button text from the stored task record, install state and download
     * state. It only changes AdInfo fields, and the list is redrawn on the main thread. It may be
     * called from a background thread (see onResume), since it does one database query or more per
     * row; the adapter's setTasks takes the same lock, so the list is not refilled while it is walked.
     */
    private synchronized void refreshTaskState(boolean refreshUI) {
        Logger.debug(TAG, "updateAdTaskState");
        // Walks the adapter's own list, not taskList, so it sees exactly the rows on screen.
        ArrayList<AdInfo> tasksData = adapter.getTasks();
        if (tasksData != null) {
            for (int i = 0; i < tasksData.size(); i++) {
                AdInfo item = tasksData.get(i);
                // Only rows built by loadTasks have isSelf set; any other row keeps its label
                // unchanged.
                if (!item.isSelf) {
                    continue;
                }
                String apkUrl = item.ad_download;
                String packageName = item.ad_packname;
                AppTask appTask = TaskDbUtils.queryTask(context, packageName);
                // Status 6 counts as finished. Op type 2 then turns into a daily sign-in, which is
                // done once signCount reaches signMaxCount.
                if (appTask != null && (appTask.status == 6)) {

                    if (appTask.opType == 2) {
                        AppTask signTask = TaskDbUtils.querySignTask(context, appTask.packageName);
                        if (signTask != null) {
                            if (signTask.signCount >= signTask.signMaxCount) {
                                item.state = context.getResources().getString(R.string.btn_state_done);
                            } else {
                                // lastSignDay holds the full date (yyyyMMdd) of the last sign-in.
                                int day = DateUtils.today();
                                if (day != signTask.lastSignDay) {
                                    item.state = context.getResources().getString(R.string.state_today_sign);
                                } else {
                                    item.state = context.getResources().getString(R.string.state_tomorrow_sign);
                                }
                            }
                        }
                    } else {
                        item.state = context.getResources().getString(R.string.btn_state_done);
                    }
                } else {
                    // Unfinished task whose app is already installed: the label is open when a
                    // local record exists and installed when it does not.
                    if (AppUtil.isInstalled(context, packageName)) {
                        // App已安装
                        if (appTask != null) {
                            item.state = context.getResources().getString(R.string.btn_state_open);
                        } else {
                            item.state = context.getResources().getString(R.string.btn_state_installed);
                        }
                    } else {
                        // App未安装
                        // 检查数据库中是否已经存储了该App任务
                        if (appTask != null) {
                            // 数据库中记录了任务
                            if (appTask.opType == 8) {
                                if (appTask.status == 6) {
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_done);
                                } else {
                                    item.state = context.getResources()
                                            .getString(R.string.btn_state_join);
                                }
                            } else if (appTask.opType == 7) {
                                // For op type 7, status 4 shows the fail label, status 6 shows
                                // done, and any other status shows open.
                                if (appTask.status == 4) {
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_fail);
                                } else if (appTask.status == 6) {
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_done);
                                } else {
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_open);
                                }
                            } else if ((appTask.opType == 1 || appTask.opType == 2)
                                    && !TextUtils.isEmpty(apkUrl)) {
                                if (AppUpdateDownloader.isApkDownloaded(apkUrl)) {
                                    item.downloading = false;
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_install);
                                } else if (AppUpdateDownloader.isDownloading(apkUrl)) {
                                    // downloading true makes getView show the progress bar instead
                                    // of the button, and keeps pollHandler polling.
                                    item.downloading = true;
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_download);
                                } else {
                                    item.downloading = false;
                                    item.state = context.getResources().getString(
                                            R.string.btn_state_download);
                                }
                            }
                        } else {
                            //qun task
                            if (item.ad_op_type == 8) {
                                item.state = context.getResources().getString(
                                        R.string.btn_state_join);
                            } else if (item.ad_op_type == 7) {
                                item.state = context.getResources().getString(
                                        R.string.btn_state_open);
                            } else if (item.ad_op_type == 1
                                    || item.ad_op_type == 2) {
                                item.state = context.getResources().getString(
                                        R.string.btn_state_download);
                            }
                        }
                    }
                }
            }

            if (refreshUI) {
                // The redraw is posted to the main thread because this method may run on a worker
                // thread.
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // Removes any pending poll first, so only one poll chain runs. pollHandler stops on its
        // own when no row is downloading.
        pollHandler.removeMessages(0);
        pollHandler.sendEmptyMessage(0);
    }

    /**
     * Starts one fetch on a new thread and returns at once; it does nothing while a fetch is
     * running. It appends to taskList, so the caller must clear that list first. The outcome
     * always arrives as one message to listHandler.
     */
    private void loadTasks() {

        if (loading) {
            return;
        }

        // Set on the calling thread before the worker starts, so a second tap that comes before
        // the worker runs is still blocked.
        loading = true;

        new Thread(new Runnable() {

            @Override
            public void run() {

                uninstalledPackages = TaskDbUtils.getUninstallList(context);

                String url = buildTaskUrl();
                Logger.info("getAdvertTask url", url);
                if (url != null) {
                    try {
                        // The body is URL-decoded, decrypted with AesCipher and parsed as JSON
                        // with an array named list. An empty body or a missing list ends in
                        // MSG_LOAD_FAILED.
                        String data = HttpUtils.get(url);

                        if (!TextUtils.isEmpty(data)) {
                            Logger.debug("task onResponse", data);
                            data = URLDecoder.decode(data, "utf-8");
                            JSONObject jsonObject = new JSONObject(AesCipher.decrypt(data));
                            Logger.info("getAdvertTask onResponse", jsonObject.toString());
                            JSONArray jsonArray = jsonObject.optJSONArray("list");
                            // Packages the local database marks as completable; the server entries
                            // for them are dropped below.
                            ArrayList<String> completablePackages = TaskDbUtils
                                    .getCompletablePackages(context);
                            if (jsonArray != null) {

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.optJSONObject(i);

                                    AdInfo info = new AdInfo();
                                    info.ad_packname = json.optString("ad_packname");

                                    // The package name is the key for every local record and
                                    // install check, so an entry without one is skipped.
                                    if (TextUtils.isEmpty(info.ad_packname)) {
                                        continue;
                                    }

                                    // packages marked as completable will be ignored
                                    if (completablePackages.contains(info.ad_packname)) {
                                        //qun task 每天不一样
                                        if (json.optInt("ad_op_type") == 8) {
                                            // A stored value that is missing reads back as
                                            // today's, so an op-type-8 package with no saved date
                                            // is kept. For example, one joined on day 5 of month 2
                                            // is listed on that day and dropped from day 6 on.
                                            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                                            int month = Calendar.getInstance().get(Calendar.MONTH);
                                            if (Prefs.getInt(context, "qun_month" + info.ad_packname, month) != month
                                                || Prefs.getInt(context, "qun_day" + info.ad_packname, day) != day) {
                                                continue;
                                            }
                                        } else {
                                            continue;
                                        }
                                    }

                                    // ad_app_filter is taken only when the key is present;
                                    // otherwise it keeps the AdInfo default.
                                    if (json.has("ad_app_filter")) {
                                        info.ad_app_filter = json.optBoolean("ad_app_filter");
                                    }

                                    // With the filter on, two kinds of entry are dropped: packages
                                    // on the uninstall list, and packages already installed that
                                    // have no local task record.
                                    if (uninstalledPackages.contains(info.ad_packname) && info.ad_app_filter) {
                                        continue;
                                    }
                                    if (TaskDbUtils.queryTask(context, info.ad_packname) == null
                                            && AppUtil.isInstalled(context, info.ad_packname)
                                            && info.ad_app_filter) {
                                        continue;
                                    }

                                    info.ad_op_type = json.optInt("ad_op_type");
                                    // A missing or zero op type counts as 1. The value must then
                                    // be one of AppTask.OP_TYPES, or the entry is skipped.
                                    if (info.ad_op_type == 0) {
                                        info.ad_op_type = 1;
                                    }
                                    boolean valid = false;
                                    for (int j = 0; j < AppTask.OP_TYPES.length; j++) {
                                        if (AppTask.OP_TYPES[j] == info.ad_op_type) {
                                            valid = true;
                                        }
                                    }
                                    if (!valid) {
                                        continue;
                                    }

                                    info.ad_id = json.optString("ad_id");
                                    // These text fields arrive URL-encoded. A bad escape or any
                                    // other exception jumps to the catch, so the whole load
                                    // reports MSG_LOAD_FAILED, even though earlier entries were
                                    // already appended to taskList.
                                    info.ad_adwords = URLDecoder.decode(
                                            json.optString("ad_adwords"), "utf-8");
                                    info.ad_download = URLDecoder.decode(
                                            json.optString("ad_download"), "utf-8");
                                    info.ad_icon = json.optString("ad_icon");
                                    info.ad_image_url = json.optString("ad_image_url");
                                    info.ad_itunes_id = json.optLong("ad_itunes_id");
                                    info.ad_lad = json.optInt("ad_lad");
                                    info.ad_name = URLDecoder.decode(json.optString("ad_name"),
                                            "utf-8");
                                    info.ad_num = json.optString("ad_num");
                                    info.ad_remain = json.optString("ad_remain");
                                    info.ad_points = json.optString("ad_points");
                                    info.ad_price = MoneyUtil.format(json.optDouble("ad_price"));
                                    info.ad_rapidactivation = json.optInt("ad_rapidactivation");
                                    info.ad_searchword = URLDecoder.decode(
                                            json.optString("ad_searchword"), "utf-8");
                                    info.ad_size = json.optString("ad_size");
                                    info.ad_sort_name = URLDecoder.decode(
                                            json.optString("ad_sort_name"), "utf-8");
                                    info.ad_tip = URLDecoder.decode(json.optString("ad_tip"),
                                            "utf-8");
                                    info.ad_type = json.optInt("ad_type");
                                    if (info.ad_type == 0) {
                                        info.ad_type = 1;
                                    }
                                    // ad_time_open becomes the task time; taskHandler uses 60000
                                    // ms in its place when the value is 0.
                                    info.ad_task_time = json.optLong("ad_time_open");
                                    // The server sends seconds; multiplying by 1000 gives the
                                    // milliseconds that System.currentTimeMillis uses.
                                    info.ad_begin_time = json.optLong("ad_begin_time") * 1000;
                                    info.ad_end_time = json.optLong("ad_end_time") * 1000;
                                    if (json.has("ad_comment_required")) {
                                        info.ad_comment_required = json.optInt("ad_comment_required");
                                        info.ad_comment_prompt = json.optString("ad_comment_prompt");
                                    }
                                    if (json.has("id_int")) {
                                        info.id_int = json.optString("id_int");
                                    }

                                    // Maps the event names show, click, download and install to
                                    // AdInfo tracking constants. Only non-empty URL arrays are
                                    // stored; getView sends the exposure list.
                                    JSONObject notifyObj = json.optJSONObject("notify");
                                    if (notifyObj != null) {
                                        HashMap<String, Integer> map = new HashMap<String, Integer>();
                                        map.put("show", AdInfo.TrackingEvent_AD_EXPOSURE);
                                        map.put("click", AdInfo.TrackingEvent_AD_CLICK);
                                        map.put("download", AdInfo.TrackingEvent_APP_AD_DOWNLOAD);
                                        map.put("install", AdInfo.TrackingEvent_APP_AD_INSTALL);
                                        for (String key : map.keySet()) {
                                            if (notifyObj.has(key)) {
                                                JSONArray trackingUrlsArray = notifyObj.optJSONArray(key);
                                                if (trackingUrlsArray != null && trackingUrlsArray.length() > 0) {
                                                    ArrayList<String> trackingUrls = new ArrayList<String>();
                                                    for (int k = 0; k < trackingUrlsArray.length(); k++) {
                                                        trackingUrls.add(trackingUrlsArray.optString(k));
                                                    }
                                                    info.trackingUrls.put(map.get(key), trackingUrls);
                                                }
                                            }
                                        }
                                    }

                                    // isSelf marks the rows that refreshTaskState manages.
                                    info.isAD = true;
                                    info.isSelf = true;
                                    taskList.add(info);
                                }

                                // Sorts with AdInfo's own compareTo before the rows are shown.
                                Collections.sort(taskList);

                                // Returning here skips the failure message below; every other path
                                // reaches it.
                                listHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the body is empty, the list is missing, or an exception was thrown.
                listHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }).start();
    }

    @Override
    public void initViews() {
        // The top-bar refresh is ignored during a load or a swipe refresh. When the empty view is
        // showing, it uses the center spinner; otherwise it shows the swipe indicator over the
        // list.
        refreshButton = (ImageView) findViewById(R.id.iv_refresh);
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loading || refreshLayout.isRefreshing()) {
                    return;
                }
                if (emptyView.getVisibility() == View.VISIBLE) {
                    taskList.clear();
                    emptyView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(true);
                    taskList.clear();
                }
                loadTasks();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.holo_green_light,
                R.color.holo_blue_bright, R.color.holo_orange_light, R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(this);

        loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);

        emptyView = (TextView) findViewById(R.id.tv_empty);
        // This view is enabled only after a failed load, so a tap here retries the fetch.
        emptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                taskList.clear();
                emptyView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadTasks();
            }
        });

        listView = (ListView) findViewById(R.id.lv_tasks);
        // The adapter copies taskList, which is still empty here; rows arrive later through
        // setTasks.
        adapter = new TaskAdapter(context, taskList);
        listView.setAdapter(adapter);
        // A tap on a row, not on its button, opens the task's detail screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, TaskDetailsActivity.class);
                intent.putExtra("advertInfo", adapter.getTaskAt(position));
                startActivity(intent);
            }
        });

        // First fetch. It runs after every view field is set, because listHandler uses them all.
        loadTasks();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_tasks);
        TitleBar.setTitleWithBack(activity, R.string.task_download_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending progress poll so it does not fire after the activity is destroyed.
        pollHandler.removeMessages(0);
    }

    @Override
    public void onRefresh() {
        // A swipe during a running load only stops the indicator; the running load delivers the
        // result.
        if (!loading) {
            taskList.clear();
            loadTasks();
        } else {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the usage-permission dialog was shown and the user granted the permission in
        // settings, its button changes to done.
        if (noticeDialog != null) {
            if (PermissionUtil.hasUsagePermission(context)) {
                noticeDialog.setButtonText(R.string.btn_done);
            }
        }

        // Installs or downloads may have finished while the activity was away, so the labels are
        // worked out again on a worker thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                refreshTaskState(true);
            }
        }).start();

        KoalaApplication.getInstance().getTaskController().setCurrentActivity(this);
    }

    /**
     * A local record with status 7 or 6 reopens the quick-task page without asking the server.
     * Otherwise the server is asked to start the task, and taskHandler continues from the posted
     * message.
     */
    protected void startQuickTask(AdInfo adInfo) {
        AppTask appTask = TaskDbUtils.queryTask(context, adInfo.ad_packname);
        if (appTask != null
                && (appTask.status == 7
                || appTask.status == 6)) {
            Intent intent = new Intent(context, HtmlQuickTaskActivity.class);
            intent.putExtra("advertInfo", adInfo);
            startActivityForResult(intent, 0);
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.checked_task_requesting));
            progressDialog.show();
            ApiRequests.startTask(context, adInfo, new ApiRequests.StartTaskCallback() {
                @Override
                public void onSuccess() {
                    Message msg = new Message();
                    msg.what = MSG_TASK_READY;
                    msg.obj = adInfo;
                    taskHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(String error) {
                    Message msg = new Message();
                    msg.what = MSG_TASK_ERROR;
                    msg.obj = error;
                    taskHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Checks run in this order: usage permission, a download in progress, op type 8 with a record,
     * app installed, and last the APK install or a new start request. The dialog is kept in a
     * field so that onResume can update its button.
     */
    private void onTaskClicked(final AdInfo adInfo) {
        if (!PermissionUtil.hasUsagePermission(context)) {
            noticeDialog = new PackageUsageDialog(context, new PackageUsageDialog.SettingsListener() {
                @Override
                public void onSettingsClick() {
                    PermissionUtil.openUsageSettings(context);
                }
            });
            noticeDialog.show();
            return;
        }

        // A tap during a running download of this URL is ignored.
        if (AppUpdateDownloader.isDownloading(adInfo.ad_download)) {
            return;
        }

        AppTask appTask = TaskDbUtils.queryTask(context, adInfo.ad_packname);
        // An op-type-8 task with no local record skips this branch. If its app is not installed,
        // it reaches startTask below, and taskHandler opens the link and stores the record.
        if (appTask != null && adInfo.ad_op_type == 8) {
            if (appTask.status == 6) {
                ShareHelper.openUrl(context, adInfo.ad_download);
            } else {
                ShareHelper.openUrl(context, adInfo.ad_download);
                // Same delayed commit as in taskHandler: after 10 s the task is marked status 6,
                // and the local record changes only if the server accepts.
                taskHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        AppTask mTask = TaskDbUtils.queryTask(context, adInfo.ad_packname);
                        if (mTask != null) {
                            mTask.status = 6;
                            ApiRequests.commitTaskStatus(context, mTask,
                                    new ApiRequests.TaskStatusCallback() {

                                @Override
                                public void onSuccess() {
                                    TaskDbUtils.updateTaskState(context, adInfo.ad_packname,
                                            6);
                                    DownloadTasksActivity.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            refreshTaskState(true);
                                        }
                                    });

                                }

                                @Override
                                public void onFailure() {

                                }
                            });
                        }
                    }

                }, 10000);
            }
        } else if (AppUtil.isInstalled(context, adInfo.ad_packname)) {
            if (appTask != null) {
                // Installed app with a finished task: open it. For op type 2, a sign-in is also
                // sent once per day until signCount reaches signMaxCount.
                if (appTask.status == 6) {
                    AppUtil.openApp(context, adInfo.ad_packname);

                    if (adInfo.ad_op_type == 2) {
                        AppTask signTask = TaskDbUtils.querySignTask(context, appTask.packageName);
                        if (signTask != null && signTask.signCount < signTask.signMaxCount) {
                            int day = DateUtils.today();
                            // At most one sign-in is sent per day: lastSignDay must differ from
                            // today.
                            if (day != signTask.lastSignDay) {
                                ApiRequests.commitSignTask(context, adInfo.ad_id,
                                        new ApiRequests.SignCallback() {
                                            @Override
                                            public void onSuccess() {
                                                AppTask signTask = TaskDbUtils.querySignTask(context, adInfo.ad_packname);
                                                if (signTask != null) {
                                                    // Success adds one to signCount and sets lastSignDay
                                                    // to today, so a second tap on the same day sends
                                                    // nothing.
                                                    signTask.signCount = signTask.signCount + 1;
                                                    signTask.lastSignDay = DateUtils.today();
                                                    TaskDbUtils.updateSignTask(context, signTask);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MessageUtil.showToastResource(context, R.string.daily_sign_succeed);
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onFailure(int errorCode, String errorDesc) {
                                                // Error 201 sets signCount to 8 no matter what
                                                // signMaxCount is. The error text is always shown.
                                                if (errorCode == 201) {
                                                    AppTask signTask = TaskDbUtils.querySignTask(context, adInfo.ad_packname);
                                                    if (signTask != null) {
                                                        signTask.signCount = 8;
                                                        TaskDbUtils.updateSignTask(context, signTask);
                                                    }
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MessageUtil.showToast(context, errorDesc);
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                    }
                } else {
                    // Installed app with an unfinished record: the task controller takes over the
                    // task.
                    KoalaApplication.getInstance().getTaskController().startTask(context, appTask);
                }
            } else {
                // Installed app with no local record: the app is only opened.
                AppUtil.openApp(context, adInfo.ad_packname);
            }
        } else {
            // The APK is already on disk. Status 6 installs it plainly, and status 3 installs it
            // with tracking. Any other status falls through and asks the server to start the task
            // again.
            if (AppUpdateDownloader.isApkDownloaded(adInfo.ad_download) && appTask != null) {
                if (appTask.status == 6) {
                    AppUpdateDownloader.installApk(context, adInfo.ad_download);
                    return;
                }
                if (appTask.status == 3) {
                    AppUpdateDownloader.installAndTrack(context, adInfo.ad_id,
                            adInfo.ad_packname, adInfo.ad_download);
                    return;
                }
            }

            if (AppUpdateDownloader.isDownloading(adInfo.ad_download)) {
                return;
            }

            // Shows the dialog that taskHandler closes once startTask reports back.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.checked_task_requesting));
            progressDialog.show();
            ApiRequests.startTask(context, adInfo, new ApiRequests.StartTaskCallback() {
                @Override
                public void onSuccess() {
                    Message msg = new Message();
                    msg.what = MSG_TASK_READY;
                    msg.obj = adInfo;
                    taskHandler.sendMessage(msg);
                }

                @Override
                public void onFailure(String error) {
                    Message msg = new Message();
                    msg.what = MSG_TASK_ERROR;
                    msg.obj = error;
                    taskHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Encrypts the common request parameters with AesCipher and URL-encodes them into the info
     * parameter. It never returns null: if building fails, the base address with an empty
     * parameter is returned.
     */
    private String buildTaskUrl() {
        String result = "https://api.taskserver.example/apiAd/show?info=";
        try {
            JSONObject json = CommonParams.buildCommonParams(context);
            Logger.debug("task request", json.toString());
            String url = AesCipher.encrypt(json.toString());
            url = "https://api.taskserver.example/apiAd/show?info="
                    + URLEncoder.encode(url, "utf-8");
            result = url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The download only starts inside the icon callback, after the icon is set for the
     * notification or its load has failed. The progress dialog is closed there as well.
     */
    private void startAdDownload(AdInfo info) {
        final AppUpdateDownloader downloader = new AppUpdateDownloader(context);
        downloader.setListener(new AppUpdateDownloader.DownloadListener() {

            @Override
            public void onStart() {

            }

            // A failed download recomputes the labels, so the row can leave its progress display.
            @Override
            public void onError(String url) {
                refreshTaskState(true);
            }

            @Override
            public void onComplete(String url) {
                // 检查安装未知应用权限
                if (!PermissionUtil.hasInstallPermission(context)) {
                    // Asks for install permission when it is missing; the labels are then
                    // recomputed so the row shows install.
                    PermissionUtil.requestInstallPermission(context);
                }
                refreshTaskState(true);
            }
        });
        downloader.setAdInfo(info);
        Glide.with(context).load(info.ad_icon).asBitmap()
                .into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap,
                                        GlideAnimation<? super Bitmap> animator) {
                if (bitmap != null) {
                    downloader.setIcon(bitmap);
                }
                downloader.initNotification();
                downloader.startDownload();
                refreshTaskState(true);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A failed icon load goes through the same path with a null bitmap, so the
                // download still starts, without an icon.
                onResourceReady(null, null);
            }
        });
    }

    // 更新下载进度
    private void updateDownloadProgress() {
        // Each row marked downloading reads its percent from DownloadDao by ad_id. At 100 the flag
        // is cleared, so hasDownloading can end the polling. The list is redrawn once for each
        // downloading row.
        ArrayList<AdInfo> tasksData = adapter.getTasks();
        if (tasksData != null) {
            for (int i = 0; i < tasksData.size(); i++) {
                AdInfo item = tasksData.get(i);
                if (item.downloading) {
                    item.progress = DownloadDao.getProgress(context, item.ad_id);
                    if (item.progress == 100) {
                        item.downloading = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns true at the first row marked downloading; an empty or null list gives false.
     */
    private boolean hasDownloading() {
        boolean result = false;
        ArrayList<AdInfo> tasksData = adapter.getTasks();
        if (tasksData != null) {
            for (int i = 0; i < tasksData.size(); i++) {
                AdInfo item = tasksData.get(i);
                if (item.downloading) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * While any row is downloading, it refreshes progress and schedules itself again in 2000 ms;
     * otherwise the chain stops until refreshTaskState restarts it. Example: a download starts,
     * the flag is set, a poll runs every 2 s, progress reaches 100, the flag clears, and the next
     * poll stops.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                if (hasDownloading()) {
                    // 非下载中的不用更新进度
                    updateDownloadProgress();
                    pollHandler.removeMessages(0);
                    pollHandler.sendEmptyMessageDelayed(0, 2000);
                }
                break;
            }
        }
    };

    /**
     * Keeps its own copy of the rows; setTasks refills it under the same activity lock that
     * refreshTaskState holds.
     */
    private class TaskAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<AdInfo> tasks = new ArrayList<AdInfo>();

        public TaskAdapter(Context context, ArrayList<AdInfo> tasks) {
            this.context = context;
            this.tasks.addAll(tasks);
        }

        public AdInfo getTaskAt(int position) {
            return tasks.get(position);
        }

        public ArrayList<AdInfo> getTasks() {
            return tasks;
        }

        public void setTasks(ArrayList<AdInfo> tasks) {
            synchronized (DownloadTasksActivity.this) {
                this.tasks.clear();
                this.tasks.addAll(tasks);
            }
            // Called outside the lock; listHandler calls setTasks on the main thread, which this
            // redraw needs.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return getTaskAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; rows have no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated once and its views cached in a ViewHolder; recycled rows reuse
            // that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.listview_item_task, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_state);
                holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);
                holder.tipsView = (TextView) convertView.findViewById(R.id.tv_tips);
                holder.progressView = (TextView) convertView.findViewById(R.id.tv_progress);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AdInfo item = tasks.get(position);
            holder.titleView.setText(item.ad_name);
            holder.tipsView.setText(item.ad_tip);
            holder.sizeView.setText(item.ad_size);
            holder.priceView.setText(context.getResources()
                    .getString(R.string.task_score, item.ad_price));
            // A downloading row hides the button and shows a percent and a bar, for example 40%
            // with the bar at 40.
            if (item.downloading) {
                holder.stateView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setText(item.progress + "%");
                holder.progressBar.setProgress(item.progress);
            } else {
                holder.stateView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.GONE);
            }

            // Rows with isEnd get a rounded copy of the icon through a bitmap target. Other rows
            // load the icon straight into the view.
            if (item.isEnd) {
                final ViewHolder finalHolder = holder;
                Glide.with(context).load(item.ad_icon).asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap,
                                                GlideAnimation<? super Bitmap> animator) {
                        if (bitmap != null) {
                            Bitmap roundedBitmap = BitmapUtil.roundCorners(bitmap);
                            if (roundedBitmap != null) {
                                finalHolder.iconView.setImageBitmap(roundedBitmap);
                            }
                        }
                    }
                });
            } else {
                Glide.with(context).load(item.ad_icon).into(holder.iconView);
            }

            // Exposure URLs are requested on a new thread each time the row is bound, so they are
            // sent again on every redraw or scroll. The status codes are only logged.
            final List<String> trackingList = item.trackingUrls.get(AdInfo.TrackingEvent_AD_EXPOSURE);
            if (trackingList != null && trackingList.size() > 0) {
                Logger.info(TAG, "广告曝光上报trackingUrls size: " + trackingList.size());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int len = trackingList.size();
                        for (int j = 0; j < len; j++) {
                            String url = trackingList.get(j);
                            try {
                                int code = HttpUtils.requestStatusCode(url, "");
                                Logger.info(TAG, "广告曝光上报code: " + code + "_url=" + url);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.info(TAG, "广告曝光上报失败url=" + url);
                            }
                        }
                    }
                }).start();
            }
            holder.stateView.setText(item.state);
            // The done label puts the button in its selected state, which the layout can style.
            if (context.getResources().getString(R.string.btn_state_done).equals(item.state)) {
                holder.stateView.setSelected(true);
            } else {
                holder.stateView.setSelected(false);
            }
            // A logged-in user is required. Op type 7 goes to startQuickTask, and 1, 2 or 8 go to
            // onTaskClicked; any other op type does nothing.
            holder.stateView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!KoalaApplication.getInstance().getUserInfo().loggedIn) {
                        MessageUtil.showToastResource(context, R.string.no_login);
                        return;
                    }

                    if (item.ad_op_type == 7) {
                        DownloadTasksActivity.this.startQuickTask(item);
                    } else if (item.ad_op_type == 2
                            || item.ad_op_type == 1) {
                        onTaskClicked(item);
                    } else if (item.ad_op_type == 8) {
                        onTaskClicked(item);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches one row's views, so a recycled row needs no findViewById calls.
         */
        private class ViewHolder {
            private TextView titleView;
            private ImageView iconView;
            private TextView priceView;
            private TextView sizeView;
            private TextView tipsView;
            private TextView stateView;
            private TextView progressView;
            private ProgressBar progressBar;
        }
    }

}
