/*
 * Shows a fixed web article inside a WebView under a title bar with a back button. initViews
 * configures the WebView settings, attaches the two clients and loads the page.
 * TutorialWebViewClient keeps every link the page opens inside this same WebView.
 */
package com.bralevo.shiwan.activity;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.base.BaseFragmentActivity;
import com.bralevo.shiwan.util.TitleBar;

public class MoneyTutorialActivity extends BaseFragmentActivity {

    private WebView webView;

    /**
     * Loading the URL itself and returning true keeps navigation in this WebView instead of
     * handing links to another app.
     */
    public class TutorialWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_tutorial);
        TitleBar.setTitleWithBack(activity, R.string.me_money_raiders);
    }

    @Override
    public void initViews() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript, DOM storage, databases and the app cache are turned on for the page, while
        // access to local files is turned off.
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
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        // The file-URL access setters exist only from API 16, so they are called only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new TutorialWebViewClient());
        webView.loadUrl("https://mp.weixin.qq.com/s?__biz=YOUR_ACCOUNT_ID&mid=2247483665&idx=1&sn=YOUR_ARTICLE_SIGNATURE&chksm=YOUR_ARTICLE_CHECKSUM#rd");
    }
}
