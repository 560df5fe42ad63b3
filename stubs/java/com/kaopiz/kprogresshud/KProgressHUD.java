/*
 * Stand-in for KProgressHUD (com.kaopiz.kprogresshud), which no package registry serves.
 * Written for this project from what the app calls; no code taken from the library's makers.
 * A plain android.app.Dialog holding an indeterminate ProgressBar.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog dialog;

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // SPIN_INDETERMINATE is the only style: a spinning, indeterminate progress bar.
        ProgressBar spinner = new ProgressBar(dialog.getContext());
        spinner.setIndeterminate(true);
        dialog.setContentView(spinner);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);
        return this;
    }

    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        setCancellable(listener != null);
        dialog.setOnCancelListener(listener);
        return this;
    }

    public KProgressHUD show() {
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
