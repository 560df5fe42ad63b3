/*
 * A RequestBuilder subtype whose clone, apply and load return GlideRequest, so chains built
 * through GlideRequests keep the app type. GlideRequests.as is where instances are created, and
 * the casts in GlideRequests.asBitmap, asFile and download depend on it.
 */
package cn.com.ry.app.mark.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * 类说明 : Glide 扩展类
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private, so only classes in this package such as GlideRequests create builders.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // Clone keeps the subtype, so a copied builder can still use the typed overrides.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> apply(RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        // The model is whatever Glide can load. BaseImageFragment reaches this through download
        // with a GlideUrl carrying request headers.
        return (GlideRequest<TranscodeType>) super.load(model);
    }
}
