package cn.com.ry.app.mark.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 描述：Toast工具类
 */
public class ToastUtils {

    public static Toast showToast(Context context, int resId) {
        return makeToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static Toast showToast(Context context, String msg) {
        return makeToast(context, msg, Toast.LENGTH_SHORT);
    }

    private static Toast makeToast(Context context, String message, int length) {
        // A null context yields null and no toast, so callers must handle a null return.
        if (context == null) {
            return null;
        }
        Toast toast = Toast.makeText(context, message, length);
        toast.show();
        return toast;
    }

}
