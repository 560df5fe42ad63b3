package cn.com.ry.app.mark.util;

import android.content.Context;

import io.a.f_2;
import io.a.g_2;
import io.a.h_2;

import java.io.File;
import java.io.IOException;

/**
 * 描述：缓存管理类
 */
public class CacheManager {

    /**
     * 获取缓存大小
     * @param context   the context.
     * @return          the cache size if succeed.
     */
    public static f_2<Long> getCacheSize(final Context context) {
        // Sizes are summed in the emitter; the internal cache dir is checked with exists() because
        // FileUtils.getSize throws on a missing path.
        return f_2.a(new h_2<Long>() {
            @Override
            public void a(g_2<Long> emitter) {
                long size = 0;
                File dir = context.getCacheDir();
                if (dir.exists()) {
                    size += FileUtils.getSize(dir);
                }
                // The external cache dir may be null when external storage is unavailable, so both
                // null and existence are checked.
                dir = context.getExternalCacheDir();
                if (dir != null && dir.exists()) {
                    size += FileUtils.getSize(dir);
                }
                // One value is emitted and then the stream completes; an empty cache yields 0.
                emitter.a(size);
                emitter.e_();
            }
        });
    }

    /**
     * 清除缓存
     * @param context   the context.
     * @return          nothing if succeed.
     */
    public static f_2<Void> clearCache(final Context context) {
        // Clearing deletes the contents but keeps the cache directories themselves.
        return f_2.a(new h_2<Void>() {
            @Override
            public void a(g_2<Void> emitter) {
                try {
                    File dir = context.getCacheDir();
                    if (dir.exists()) {
                        FileUtils.clearDirectory(dir);
                    }
                    dir = context.getExternalCacheDir();
                    if (dir != null && dir.exists()) {
                        FileUtils.clearDirectory(dir);
                    }
                    emitter.e_();
                } catch (IOException e) {
                    emitter.a(e);
                }
            }
        });
    }
}
