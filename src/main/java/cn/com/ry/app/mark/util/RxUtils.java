package cn.com.ry.app.mark.util;

import io.a.f_2;

/**
 * 描述：Rx基本操作
 */
public class RxUtils {

    public static <T> io.a.j<T, T> ioToMainTransformer() {
        return applySchedulers(io.a.h.a_2.b());
    }

    /**
     * Subscription runs on the given scheduler; both observation and unsubscription happen on the
     * main thread scheduler.
     */
    private static <T> io.a.j<T, T> applySchedulers(final io.a.l scheduler) {
        return new io.a.j<T, T>() {
            @Override
            public io.a.i<T> a(f_2<T> upstream) {
                return upstream
                        .b(scheduler)
                        .a(io.a.a.b.a_2.a())
                        .c(io.a.a.b.a_2.a());
            }
        };
    }

    /**
     * A null disposable counts as disposed, so dispose is safe to call with null.
     */
    public static boolean isDisposed(io.a.b.b_2 disposable) {
        return disposable == null || disposable.b();
    }

    public static void dispose(io.a.b.b_2 disposable) {
        if (!isDisposed(disposable)) {
            disposable.a();
        }
    }
}
