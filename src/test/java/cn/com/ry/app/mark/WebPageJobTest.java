/*
 * Tests WebViewActivity by calling its WebChromeClient and WebViewClient callbacks directly
 * through ShadowWebView, since the WebView loads nothing under Robolectric. Helpers find the
 * WebView and build minimal request and error objects for onReceivedError. The first test covers
 * progress, title, a failed main frame, retry and back navigation; the second covers start() with
 * a blank url and with a given title.
 */
package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.ry.app.mark.common.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The web page screen, its WebView driven through Robolectric's ShadowWebView. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobTest extends AppTestSupport {
    /**
     * Only recorded as the loaded url; nothing is fetched.
     */
    static final String PAGE = "https://static.docs.example/tms/app/help.html";

    /**
     * The activity puts the WebView into the layout_webview container as its first child.
     */
    static WebView webOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.layout_webview)).getChildAt(0);
    }

    /**
     * Only the url and the main-frame flag vary; the activity tells page failures from failures of
     * resources inside the page by that flag.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A host-lookup failure, enough to drive the error path.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void pageFollowsTitleShowsFailureRetriesAndBackWalksHistory() {
        // The page reaches the activity through the "extra_url" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("extra_url", PAGE);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = webOf(activity);
        ShadowWebView shadow = Shadows.shadowOf(web);
        WebChromeClient chrome = shadow.getWebChromeClient();
        WebViewClient client = shadow.getWebViewClient();
        TextView title = activity.findViewById(R.id.tv_title);
        TextView failed = activity.findViewById(R.id.tv_failed);
        assertEquals(PAGE, shadow.getLastLoadedUrl());

        // At 40% progress the WebView stays hidden; it is shown only at 100.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.GONE, web.getVisibility());
        chrome.onReceivedTitle(web, web.getTitle()); // Robolectric's WebView reports its url as title
        assertEquals(web.getTitle(), title.getText().toString());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        // a picture missing inside the page leaves the page up
        client.onReceivedError(web, request(PAGE + "/logo.png", false), error());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, failed.getVisibility());

        // After a main-frame error, progress 100 and a later title still leave the failure view
        // up, the page hidden and the title empty.
        client.onReceivedError(web, request(PAGE, true), error());
        chrome.onProgressChanged(web, 100);
        chrome.onReceivedTitle(web, web.getTitle());
        assertEquals(View.VISIBLE, failed.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals("", title.getText().toString());
        // Tapping the failure view reloads once and hides it, and the next 100 shows the page
        // again.
        failed.performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.GONE, failed.getVisibility());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());

        // Two history entries make canGoBack true for the first back press.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory(PAGE + "#faq");
        // a failed link, then back to the page before it: the page shows again
        client.onReceivedError(web, request(PAGE + "#faq", true), error());
        // Back goes back in history rather than finishing, and clears the failure state so the
        // next 100 shows the page.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, failed.getVisibility());
        // With one entry left, back has nothing to go back to, so it finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity also destroys its WebView.
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void givenTitleStaysAndBlankUrlOpensNothing() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        // A blank url starts no activity.
        WebViewActivity.start(context, " ", "操作手册");
        assertNull(Shadows.shadowOf(context).getNextStartedActivity());
        WebViewActivity.start(context, PAGE, "操作手册");
        Intent intent = Shadows.shadowOf(context).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = webOf(activity);
        ShadowWebView shadow = Shadows.shadowOf(web);
        TextView title = activity.findViewById(R.id.tv_title);
        // The given title (operation manual) is shown at once.
        assertEquals("操作手册", title.getText().toString());
        shadow.getWebChromeClient().onProgressChanged(web, 50);
        shadow.getWebChromeClient().onReceivedTitle(web, web.getTitle());
        shadow.getWebViewClient().onReceivedError(web, request(PAGE, true), error());
        // It is kept over the page's title and after a main-frame error, unlike the url-only case
        // above, where an error empties the title.
        assertEquals("操作手册", title.getText().toString());
    }
}
