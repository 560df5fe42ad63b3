/*
 * Entry point that returns the RequestManager for a context, typed as GlideRequests.
 */
package cn.com.ry.app.mark.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideApp {

    public static GlideRequests with(Context context) {
        // The cast throws ClassCastException if Glide ever supplies a RequestManager of another
        // type.
        return (GlideRequests) Glide.with(context);
    }
}
