package cn.com.ry.app.mark.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 描述：WebView工具类
 */
public class WebViewUtils {

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public static WebView createWebView(Context context, ViewGroup container,
                                        JsInterface jsInterface) {
        WebView webView = new WebView(context);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (jsInterface != null) {
            // Registered under the interface's own name, which page scripts use to reach it.
            webView.addJavascriptInterface(jsInterface, jsInterface.getInterfaceName());
        }
        // Existing children of the container are dropped, so it holds only this WebView.
        container.removeAllViews();
        container.addView(webView);
        return webView;
    }

    /**
     * Detaching from the container first, then destroying, means the WebView is no longer in the
     * view tree when destroyed.
     */
    public static void releaseWebView(ViewGroup container, WebView webView) {
        if (container != null) {
            container.removeAllViews();
        }
        if (webView != null) {
            webView.loadUrl(null);
            webView.removeAllViews();
            webView.clearHistory();
            webView.destroy();
        }
    }

    public interface JsInterface {

        String getInterfaceName();

    }

}
