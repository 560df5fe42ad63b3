package cn.com.ry.app.mark.util;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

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
    public static Observable<Long> getCacheSize(final Context context) {
        // Sizes are summed in the emitter; the internal cache dir is checked with exists() because
        // FileUtils.getSize throws on a missing path.
        return Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) {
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
                emitter.onNext(size);
                emitter.onComplete();
            }
        });
    }

    /**
     * 清除缓存
     * @param context   the context.
     * @return          nothing if succeed.
     */
    public static Observable<Void> clearCache(final Context context) {
        // Clearing deletes the contents but keeps the cache directories themselves.
        return Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) {
                try {
                    File dir = context.getCacheDir();
                    if (dir.exists()) {
                        FileUtils.clearDirectory(dir);
                    }
                    dir = context.getExternalCacheDir();
                    if (dir != null && dir.exists()) {
                        FileUtils.clearDirectory(dir);
                    }
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
