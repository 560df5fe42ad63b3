package cn.com.ry.app.mark.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 描述：流工具类
 */
public class StreamUtils {

    /**
     * Closes the stream if there is one, ignoring any error while closing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}
