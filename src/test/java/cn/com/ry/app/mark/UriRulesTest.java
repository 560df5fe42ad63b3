package cn.com.ry.app.mark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cn.com.ry.app.mark.util.UriUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Rules under the update and the answer images: which uris are remote, and what the FileProvider shares. */
@RunWith(RobolectricTestRunner.class)
public class UriRulesTest extends AppTestSupport {
    /** FileProvider keeps its roots in a static cache, but Robolectric gives every test new folders. */
    static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void remoteUrisAndSharedDownloadFolder() throws Exception {
        forgetFileProviderRoots();
        assertTrue(UriUtils.isRemoteUri(Uri.parse("http://127.0.0.1/img/a.png")));
        assertTrue(UriUtils.isRemoteUri(Uri.parse("HTTPS://host/img/a.png")));
        assertFalse(UriUtils.isRemoteUri(Uri.parse("file:///sdcard/a.png")));
        assertFalse(UriUtils.isRemoteUri(Uri.parse("content://cn.com.ry.app.mark.FileProvider/x")));
        assertFalse(UriUtils.isRemoteUri(Uri.parse("img/a.png")));

        // without an external cache dir AppUpdater saves into the public Download folder, on a device
        // <external storage>/Download (Robolectric puts its public folders elsewhere)
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/a.apk");
        Uri uri = UriUtils.getUriForFile(context, apk);
        assertEquals("content", uri.getScheme());
        assertEquals("cn.com.ry.app.mark.FileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/a.apk"));
        assertNull(UriUtils.getUriForFile(context, null));
    }
}
