/*
 * A RequestManager that hands out GlideRequest builders and keeps its stored options as
 * AppRequestOptions. The as method builds the app subtype directly, and asBitmap, asFile and
 * download cast the superclass result. Those casts hold as long as the superclass makes these
 * builders through as().
 */
package cn.com.ry.app.mark.common.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * 类说明 : Glide 工具类
 */
public class GlideRequests extends RequestManager {

    /**
     * Public so Glide can construct it; the lifecycle ties its requests to the owning screen.
     */
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    /**
     * Builds the app subtype directly, so as() never returns a plain builder; glide and context are
     * inherited fields passed to the constructor.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * 加载图片
     */
    @Override
    public GlideRequest<File> download(Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // An options object already of the app type is stored as given.
        if (toSet instanceof AppRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            // Any plain RequestOptions, such as one built with new RequestOptions(), is copied
            // into a fresh AppRequestOptions. The stored options are then always the app type.
            super.setRequestOptions(new AppRequestOptions().apply(toSet));
        }
    }

    @Override
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }
}
