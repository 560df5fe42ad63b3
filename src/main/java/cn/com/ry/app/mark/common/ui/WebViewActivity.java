/*
 * A general web page screen. start launches it with a url and an optional toolbar title as intent
 * extras. onCreate reads them back, shows the back icon, sets up the WebView with no JavaScript
 * interface and loads the url.
 */
package cn.com.ry.app.mark.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.util.StringUtils;

/**
 * 类说明 : 通用网页加载
 */
public class WebViewActivity extends BaseWebViewActivity {

    public static void start(Context context, String url, String toolbarTitle) {
        // With a null context or a blank url nothing is launched, and no error is raised.
        if (context != null && !StringUtils.isBlank(url)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("extra_url", url);
            intent.putExtra("extra_title", toolbarTitle);
            context.startActivity(intent);
        }
    }

    private String url;
    private String title;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before initWebView, which looks up its views.
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("extra_url");
            title = intent.getStringExtra("extra_title");
        }
        showBackIcon();
        // A null or empty title makes the toolbar follow the page title.
        initWebView(title, null);
        // A missing url extra leaves the WebView empty.
        if (url != null) {
            loadUrl(url);
        }
    }
}
