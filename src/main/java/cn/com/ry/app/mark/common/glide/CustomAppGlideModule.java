/*
 * Sets the app-wide Glide defaults and turns off the older manifest-based module lookup, so only
 * this annotated module configures Glide.
 */
package cn.com.ry.app.mark.common.glide;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

public class CustomAppGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // dontTransform comes first, so the centerCrop after it is the transformation left in
        // effect. PREFER_RGB_565 decodes to 16-bit pixels without alpha where possible, which uses
        // about half the memory of ARGB_8888.
        builder.setDefaultRequestOptions(new RequestOptions()
                        .dontTransform()
                        .centerCrop()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .useAnimationPool(true)
        );
    }

    /**
     * False stops Glide from scanning AndroidManifest meta-data for GlideModule entries.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
