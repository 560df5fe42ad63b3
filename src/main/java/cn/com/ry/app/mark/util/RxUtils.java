package cn.com.ry.app.mark.util;

import io.reactivex.Observable;

/**
 * 描述：Rx基本操作
 */
public class RxUtils {

    public static <T> io.reactivex.ObservableTransformer<T, T> ioToMainTransformer() {
        return applySchedulers(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Subscription runs on the given scheduler; both observation and unsubscription happen on the
     * main thread scheduler.
     */
    private static <T> io.reactivex.ObservableTransformer<T, T> applySchedulers(final io.reactivex.Scheduler scheduler) {
        return new io.reactivex.ObservableTransformer<T, T>() {
            @Override
            public io.reactivex.ObservableSource<T> apply(Observable<T> upstream) {
                return upstream
                        .subscribeOn(scheduler)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .unsubscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * A null disposable counts as disposed, so dispose is safe to call with null.
     */
    public static boolean isDisposed(io.reactivex.disposables.Disposable disposable) {
        return disposable == null || disposable.isDisposed();
    }

    public static void dispose(io.reactivex.disposables.Disposable disposable) {
        if (!isDisposed(disposable)) {
            disposable.dispose();
        }
    }
}
