package cn.com.ry.app.mark.common.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Typed wrapper so that chained option calls keep returning AppRequestOptions instead of the base
 * type.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    public final AppRequestOptions copy() {
        // Every typed method casts the super result; this only holds because the overrides below
        // route back here and keep the subtype.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public final AppRequestOptions apply(RequestOptions options) {
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final AppRequestOptions encodeFormat(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    @Override
    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    public final AppRequestOptions encoder(Key encoder) {
        return (AppRequestOptions) super.signature(encoder);
    }

    public final <T> AppRequestOptions setOption(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    public final AppRequestOptions resourceClass(Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    @Override
    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @Override
    public final AppRequestOptions useAnimationPool(boolean toggle) {
        return (AppRequestOptions) super.useAnimationPool(toggle);
    }

    /**
     * Each override below whose typed twin has its own name forwards to that twin, so calls made
     * through the base type still return this subtype.
     */
    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions format(DecodeFormat format) {
        return encodeFormat(format);
    }

    @Override
    public RequestOptions signature(Key encoder) {
        return encoder(encoder);
    }

    @Override
    public RequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions decode(Class clazz) {
        return resourceClass(clazz);
    }

    @Override
    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    /**
     * Cloning goes through copy(), so a clone keeps the subtype instead of falling back to a plain
     * RequestOptions.
     * copy() calls super.clone() directly, not this override; calling clone() from copy() would
     * recurse forever.
     */
    @Override
    public AppRequestOptions clone() {
        return copy();
    }

    @Override
    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.dontAnimate();
    }

    @Override
    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }
}
