/*
 * A RequestOptions subtype whose chaining methods are overridden to return AppRequestOptions, so a
 * chain started on this type keeps it to the end. Each override calls the RequestOptions method
 * and casts its result. The casts hold only while the superclass returns this object or a clone of
 * it. GlideRequests relies on this type: it stores every options object as an AppRequestOptions
 * before handing it to Glide.
 */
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
 * Final, and so are its methods, so no further subtype can break the casts below by returning yet
 * another type.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    /**
     * A clone keeps the subtype instead of falling back to a plain RequestOptions.
     */
    @Override
    public final AppRequestOptions clone() {
        // Every typed method casts the super result; this only holds because the overrides below
        // keep the subtype.
        return (AppRequestOptions) super.clone();
    }

    /**
     * The multiplier scales the target size.
     */
    @Override
    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    /**
     * Merges another options object into this one. GlideRequests.setRequestOptions uses it to turn
     * a plain RequestOptions into this type, as new AppRequestOptions().apply(toSet).
     */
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

    @Override
    public final AppRequestOptions format(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    @Override
    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    /**
     * The signature key takes part in cache keys, so a new key makes Glide treat the image as a
     * different entry.
     */
    @Override
    public final AppRequestOptions signature(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    /**
     * Generic on the option's value type, so the value has to match the Option's T at compile
     * time.
     */
    @Override
    public final <T> AppRequestOptions set(Option<T> option, T value) {
        return (AppRequestOptions) super.set(option, value);
    }

    /**
     * Takes a Bitmap transformation only.
     */
    @Override
    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public final AppRequestOptions decode(Class<?> clazz) {
        return (AppRequestOptions) super.decode(clazz);
    }

    /**
     * Passing true keeps the result out of the in-memory cache.
     */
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

    @Override
    public final AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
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
