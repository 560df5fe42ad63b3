package cn.com.ry.app.mark.util;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 描述：Rx基本操作
 */
public class RxUtils {

    public static <T> ObservableTransformer<T, T> ioToMainTransformer() {
        return applySchedulers(Schedulers.io());
    }

    /**
     * Subscription runs on the given scheduler; both observation and unsubscription happen on the
     * main thread scheduler.
     */
    private static <T> ObservableTransformer<T, T> applySchedulers(final Scheduler scheduler) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream
                        .subscribeOn(scheduler)
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * A null disposable counts as disposed, so dispose is safe to call with null.
     */
    public static boolean isDisposed(Disposable disposable) {
        return disposable == null || disposable.isDisposed();
    }

    public static void dispose(Disposable disposable) {
        if (!isDisposed(disposable)) {
            disposable.dispose();
        }
    }
}
