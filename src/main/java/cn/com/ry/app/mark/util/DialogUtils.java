package cn.com.ry.app.mark.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.com.ry.app.mark.R;

/**
 * 描述：Dialog工具类
 */
public class DialogUtils {

    /**
     * Shows a dialog with no title; the message and both button texts are string ids.
     */
    public static void showDialog(Context context,
                                  int message, int positive,
                                  DialogInterface.OnClickListener positiveListener,
                                  int negative,
                                  DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(message)
                .setPositiveButton(positive, positiveListener)
                .setNegativeButton(negative, negativeListener)
                .create()
                .show();
    }

    /**
     * OK is bound to the listener, and Cancel only dismisses.
     */
    public static void showConfirmDialog(Context context,
                                         int message,
                                         DialogInterface.OnClickListener listener) {
        showDialog(context, message, R.string.ok, listener, R.string.cancel, null);
    }

    /**
     * Safe to call with null or an already hidden dialog.
     */
    public static void dismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
