/*
 * Opens a task page in a WebView and counts the task once when navigation reaches a URL containing
 * the intent's keyword. ClickTaskWebViewClient handles every navigation itself: web links load in
 * place, and other schemes go to the system. On a keyword hit it stores a daily hash of the URL
 * and bumps a counter in Prefs, reports the click through ApiRequests.commitClickTask, and passes
 * the outcome back to the caller as the activity result. A server failure rolls the Prefs changes
 * back. isComplete stops a second count on the same screen unless the commit failed.
 */
package com.bralevo.shiwan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.api.ApiRequests;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.dialog.ClickTaskTipsDialog;
import com.bralevo.shiwan.util.DateUtils;
import com.bralevo.shiwan.util.Logger;
import com.bralevo.shiwan.util.Md5Utils;
import com.bralevo.shiwan.util.Prefs;
import com.bralevo.shiwan.util.TitleBar;

import java.util.List;

public class ClickTaskActivity extends BaseFragmentActivity {
    private WebView webView;
    /**
     * Substring that marks a countable page; shouldOverrideUrlLoading checks each navigated URL
     * for it.
     */
    private String keyword;
    /**
     * True once this screen has counted a page; it blocks further counts and is reset only when
     * the commit fails.
     */
    private boolean isComplete;
    private ProgressBar progressBar;
    @Override
    public void initViews() {
        TitleBar.setTitleWithBack(activity, getIntent().getIntExtra("title", 0));
        keyword = getIntent().getStringExtra("keyword");
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        // Matches the 0-100 scale of onProgressChanged; the bar hides once loading reaches 100.
        progressBar.setMax(100);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAllowContentAccess(true); // 是否可访问Content Provider的资源
        settings.setAllowFileAccess(true);    // 是否可访问本地文件
        // 是否允许通过file url加载的Javascript读取本地文件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
        }
        // 是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.debug(TAG, "onProgressChanged: " + newProgress);
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new ClickTaskWebViewClient());
        // 设置返回按钮、监听
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                // The key is consumed only when the page has history; otherwise it falls through
                // to the activity's default back handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    // 返回网页上一页
                    webView.goBack();
                    handled = true;
                }
                return handled;
            }
        });
        // The start page comes from the intent extra "url", and the title resource from "title".
        String url = getIntent().getStringExtra("url");
        Logger.debug(TAG, "loadUrl: " + url);
        webView.loadUrl(url);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click_task);
        ClickTaskTipsDialog.showIfNeeded(context);
    }

    private class ClickTaskWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(TAG, "shouldOverrideUrlLoading: " + url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                view.loadUrl(url);
            }
            // count each keyword page at most once per day
            if (url.contains(keyword) && !isComplete) {
                // The hash combines the URL with the month-day string, so the same URL gives a
                // different hash on another day and can count again.
                String day = DateUtils.formatMonthDay(System.currentTimeMillis());
                String md5 = Md5Utils.md5(url + day);
                Logger.debug(TAG, "day: " + day);
                Logger.debug(TAG, "md5: " + md5);
                // The hash list and click_int are written before the server call, so a second
                // navigation to the same URL cannot count while the commit is pending.
                if (!Prefs.getStringList(context, "click_complete_urls").contains(md5)) {
                    List<String> completeUrls = Prefs.getStringList(context, "click_complete_urls");
                    completeUrls.add(md5);
                    Prefs.putStringList(context, "click_complete_urls", completeUrls);
                    int value = Prefs.getInt(context, "click_int", 0);
                    value++;
                    Prefs.putInt(context, "click_int", value);
                    isComplete = true;
                    // The commit id hashes the URL, the current time and the user id, so each
                    // commit call sends a different value.
                    ApiRequests.commitClickTask(context, Md5Utils.md5(url + System.currentTimeMillis() + KoalaApplication.getInstance().getUserInfo().userId), new ApiRequests.ClickTaskCallback() {
                        @Override
                        public void onSuccess(final String price) {
                            // setResult runs on the UI thread; the caller receives price and
                            // isComplete true under HomeActivity.RESULT_CLICK_TASK when this
                            // activity finishes.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent();
                                    intent.putExtra("price", price);
                                    intent.putExtra("isComplete", isComplete);
                                    setResult(HomeActivity.RESULT_CLICK_TASK, intent);
                                }
                            });
                        }
                        @Override
                        public void onFailure(final String info) {
                            // Reverts both Prefs writes made before the commit, and clears
                            // isComplete so the next keyword navigation on this screen can try
                            // again.
                            isComplete = false;
                            // not counted: the page can be committed again that day
                            List<String> urls = Prefs.getStringList(context, "click_complete_urls");
                            urls.remove(md5);
                            Prefs.putStringList(context, "click_complete_urls", urls);
                            Prefs.putInt(context, "click_int", Prefs.getInt(context, "click_int", 0) - 1);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The caller receives the server's info message together with
                                    // isComplete false.
                                    Intent intent = new Intent();
                                    intent.putExtra("info", info);
                                    intent.putExtra("isComplete", isComplete);
                                    setResult(HomeActivity.RESULT_CLICK_TASK, intent);
                                }
                            });
                        }
                    });
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
