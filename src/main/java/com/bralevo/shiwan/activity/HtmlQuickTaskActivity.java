package com.bralevo.shiwan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.database.TaskDbUtils;
import com.bralevo.shiwan.model.AdInfo;
import com.bralevo.shiwan.model.AppTask;
import com.bralevo.shiwan.util.AlarmUtil;
import com.bralevo.shiwan.util.MessageUtil;
import com.bralevo.shiwan.util.TitleBar;

/**
 * A quick (op 7) task: the ad's page stays open for the ad's task time, then the task is
 * committed as done (status 6). Leaving earlier keeps the task at 7, so the list offers it again.
 */
public class HtmlQuickTaskActivity extends BaseFragmentActivity {

    private AdInfo advertInfo;
    private WebView webView;
    private Handler handler = new Handler();

    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            commitFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        advertInfo = (AdInfo) getIntent().getSerializableExtra("advertInfo");
        setContentView(R.layout.activity_html_quick_task);
        TitleBar.setTitleWithBack(activity, advertInfo.ad_name);

        // A task already done is only shown again, never committed twice.
        AppTask task = TaskDbUtils.queryTask(context, advertInfo.ad_packname);
        if (task == null || task.status != 6) {
            // ad_task_time is in ms; 0 falls back to one minute, as in the lists that store it.
            long taskTime = advertInfo.ad_task_time;
            if (taskTime == 0) {
                taskTime = 60000;
            }
            handler.postDelayed(finishTask, taskTime);
        }
    }

    @Override
    public void initViews() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(advertInfo.ad_download);
    }

    /**
     * The local row turns to 6 only once the server has taken the status, so a failed commit
     * leaves the task at 7 to be continued.
     */
    private void commitFinished() {
        final AppTask task = new AppTask();
        task.taskId = advertInfo.ad_id;
        task.packageName = advertInfo.ad_packname;
        task.status = 6;
        ApiRequests.commitTaskStatus(context, task, new ApiRequests.TaskStatusCallback() {
            @Override
            public void onSuccess() {
                TaskDbUtils.updateTaskState(context, task.packageName, 6);
                // The quick task's timeout alarm is done with once the task is.
                AlarmUtil.cancelAlarm(context, task.packageName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtil.showToast(context, getString(R.string.quick_task_finished));
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtil.showToast(context, getString(R.string.network_error));
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishTask);
        super.onDestroy();
    }
}
