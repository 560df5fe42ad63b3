package cn.com.ry.app.mark.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 描述：Uri工具类
 */
public class UriUtils {

    /**
     * Must be set through setAuthority before getUriForFile runs on N or later, or a null
     * authority is passed.
     */
    private static String authority;

    public static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) return null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(file);
        } else {
            return FileProvider.getUriForFile(context, authority, file);
        }
    }

    /**
     * True for http and https uris, which have to be downloaded before they can be shown.
     */
    public static boolean isRemoteUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static void setAuthority(String pkg) {
        // The result must match the authority declared for the FileProvider in the manifest, for
        // example "com.example.FileProvider".
        authority = pkg + ".FileProvider";
    }

}
