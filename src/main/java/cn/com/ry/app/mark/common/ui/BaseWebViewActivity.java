/*
 * Abstract activity that hosts one WebView with a tap-to-retry failure view. A subclass sets a
 * content view holding layout_webview and tv_failed, calls initWebView and then loadUrl. Chrome
 * progress drives what is shown. Below 100, onProgress hides both the WebView and the failure
 * view. At 100, onLoadFinished shows one of them, chosen by loadFailed. onReceivedError sets
 * loadFailed, and a tap on the failure view or a back step clears it. With no toolbar title given,
 * the toolbar follows the page title.
 */
package cn.com.ry.app.mark.common.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.ui.ToolbarActivity;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.WebViewUtils;

/**
 * 类说明 : 封装通用 WebView
 */
public abstract class BaseWebViewActivity extends ToolbarActivity {

    protected FrameLayout webContainer;
    protected WebView webView;
    protected TextView failedView;
    /**
     * Set by onLoadError and cleared by a retry tap or by going back. While it is set, progress
     * updates and page titles are ignored.
     */
    protected boolean loadFailed;

    /**
     * True when the toolbar title passed in is empty, and then the page title is used.
     */
    protected boolean titleEmpty;
    protected String toolbarTitle;

    /**
     * Does nothing until initWebView has created the WebView.
     */
    protected void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Must run after setContentView, since it looks up the container and the failure view.
     * jsInterface is passed on to WebViewUtils and may be null, as it is in WebViewActivity.
     */
    protected void initWebView(String toolbarTitle, WebViewUtils.JsInterface jsInterface) {
        webContainer = (FrameLayout) findViewById(R.id.layout_webview);
        failedView = (TextView) findViewById(R.id.tv_failed);
        failedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the flag before reloading, so the coming progress updates can hide the
                // failure view and then show the page at 100.
                loadFailed = false;
                failedView.setVisibility(View.GONE);
                webView.reload();
            }
        });

        this.toolbarTitle = toolbarTitle;
        titleEmpty = StringUtils.isEmpty(toolbarTitle);
        loadFailed = false;
        // With an empty title the toolbar is left for onReceivedTitle and onProgress to fill from
        // the page.
        if (!titleEmpty) {
            setToolbarTitle(this.toolbarTitle);
        }

        webView = WebViewUtils.createWebView(this, webContainer, jsInterface);
        webView.setWebViewClient(new WebViewClient() {
            // Also reached on API 23+: WebViewClient hands main-frame errors on to this overload, while
            // errors of a page's parts (an image, a script) leave the page up.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                onLoadError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads load the link in this same WebView instead of an outside app;
                // this one takes a WebResourceRequest on newer APIs.
                view.loadUrl(request.getUrl().toString());
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Callbacks that arrive after the activity begins finishing are ignored.
                if (isFinishing()) {
                    return;
                }
                // For example, progress 10 and then 60 go to onProgress, which keeps the page
                // hidden, and 100 goes to onLoadFinished, which shows it.
                if (newProgress == 100) {
                    onLoadFinished();
                } else {
                    onProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (isFinishing()) {
                    return;
                }
                // Once a load has failed, page titles are skipped so they do not replace the title
                // that onLoadError cleared.
                if (titleEmpty && !loadFailed) {
                    setToolbarTitle(view.getTitle());
                }
            }
        });
    }

    protected void onProgress(int newProgress) {
        if (loadFailed) {
            return;
        }
        // The page stays hidden until progress reaches 100, so a half-drawn page is never seen.
        if (webView.getVisibility() != View.GONE) {
            webView.setVisibility(View.GONE);
        }
        if (failedView.getVisibility() != View.GONE) {
            failedView.setVisibility(View.GONE);
        }
        if (titleEmpty) {
            setToolbarTitle(webView.getTitle());
        }
    }

    protected void onLoadFinished() {
        if (loadFailed) {
            // On failure, the failure view stays up instead of the page.
            failedView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    protected void onLoadError() {
        loadFailed = true;
        webView.setVisibility(View.GONE);
        failedView.setVisibility(View.VISIBLE);
        if (titleEmpty) {
            // Null clears a title that was taken from the page.
            setToolbarTitle(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history before leaving the activity. Like a retry, it
        // clears a failure so the earlier page shows again.
        if (webView != null && webView.canGoBack()) {
            loadFailed = false;
            failedView.setVisibility(View.GONE);
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放资源
        WebViewUtils.releaseWebView(webContainer, webView);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pausing and resuming follow the activity; both are skipped if the WebView was never
            // created.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
