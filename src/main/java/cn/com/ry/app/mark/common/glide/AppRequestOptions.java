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
        return (AppRequestOptions) super.j();
    }

    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.b(sizeMultiplier);
    }

    public final AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions) super.b(width, height);
    }

    public final AppRequestOptions apply(RequestOptions options) {
        return (AppRequestOptions) super.b(options);
    }

    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.b(priority);
    }

    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    public final AppRequestOptions encodeFormat(DecodeFormat format) {
        return (AppRequestOptions) super.b(format);
    }

    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.b(strategy);
    }

    public final AppRequestOptions encoder(Key encoder) {
        return (AppRequestOptions) super.b(encoder);
    }

    public final <T> AppRequestOptions setOption(Option<T> option, T value) {
        return (AppRequestOptions) super.b(option, value);
    }

    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.b(transformation);
    }

    public final AppRequestOptions resourceClass(Class<?> clazz) {
        return (AppRequestOptions) super.b(clazz);
    }

    public final AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.d(skip);
    }

    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.i();
    }

    public final AppRequestOptions useAnimationPool(boolean toggle) {
        return (AppRequestOptions) super.c(toggle);
    }

    /**
     * Each short-named override forwards to its typed twin, so calls made through the base type
     * still return this subtype.
     */
    @Override
    public RequestOptions b(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions b(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions b(RequestOptions options) {
        return apply(options);
    }

    @Override
    public RequestOptions b(Priority priority) {
        return priority(priority);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions b(DecodeFormat format) {
        return encodeFormat(format);
    }

    @Override
    public RequestOptions b(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    public RequestOptions b(Key encoder) {
        return encoder(encoder);
    }

    @Override
    public RequestOptions b(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions b(Transformation transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions b(Class clazz) {
        return resourceClass(clazz);
    }

    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.h();
    }

    @Override
    public RequestOptions c(boolean toggle) {
        return useAnimationPool(toggle);
    }

    /**
     * Cloning goes through copy(), so a clone keeps the subtype instead of falling back to a plain
     * RequestOptions.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public final AppRequestOptions dontAnimate() {
        return (AppRequestOptions) super.g();
    }

    @Override
    public RequestOptions d(boolean skip) {
        return skipMemoryCache(skip);
    }

    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.f();
    }

    @Override
    public RequestOptions f() {
        return optionalFitCenter();
    }

    @Override
    public RequestOptions g() {
        return dontAnimate();
    }

    @Override
    public RequestOptions h() {
        return dontTransform();
    }

    @Override
    public RequestOptions i() {
        return centerCrop();
    }

    /**
     * copy() calls super.j() directly, not this override; calling j() from copy() would recurse
     * forever.
     */
    @Override
    public RequestOptions j() {
        return copy();
    }
}
