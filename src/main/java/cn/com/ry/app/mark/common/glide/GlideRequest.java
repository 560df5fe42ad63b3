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
     * Package-private, so only GlideRequests inside this package creates instances.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public GlideRequest<TranscodeType> cloneRequest() {
        // The casts rely on the builder returning this subtype, which the overrides below keep
        // true.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    public GlideRequest<TranscodeType> applyRequest(RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    public GlideRequest<TranscodeType> loadModel(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Routes base-type calls to the typed methods, so chained calls keep GlideRequest.
     */
    @Override
    public RequestBuilder apply(RequestOptions options) {
        return applyRequest(options);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadModel(model);
    }

    /**
     * A clone keeps the GlideRequest type.
     */
    @Override
    public GlideRequest<TranscodeType> clone() {
        return cloneRequest();
    }
}
