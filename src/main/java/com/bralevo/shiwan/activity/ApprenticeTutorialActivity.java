/*
 * Shows a fixed https article in a WebView on a screen with a back-enabled title bar. onCreate
 * sets the layout and title. initViews configures the WebView with JavaScript, DOM storage,
 * database and app cache enabled, while scripts from file URLs may not read local files or other
 * origins, and then loads the page.
 */
package com.bralevo.shiwan.activity;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.util.TitleBar;

public class ApprenticeTutorialActivity extends BaseFragmentActivity {

    private WebView webView;
    @Override
    public void initViews() {
        webView = (WebView) findViewById(R.id.webview);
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
        webView.setWebViewClient(new TutorialWebViewClient());
        webView.loadUrl("https://mp.weixin.qq.com/s?__biz=BIZ_ID_PLACEHOLDER&mid=MID_PLACEHOLDER&idx=1&sn=SN_PLACEHOLDER&chksm=CHKSM_PLACEHOLDER#rd");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout whose webview initViews looks up.
        setContentView(R.layout.activity_apprentice_tutorial);
        TitleBar.setTitleWithBack(activity, R.string.apprentice_tutorial);
    }

    public class TutorialWebViewClient extends WebViewClient {
        public boolean openUrl(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
