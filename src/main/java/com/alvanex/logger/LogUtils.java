/*
 * Holds static helpers for the logger package; the private constructor means the class is never
 * instantiated.
 */
package com.alvanex.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;

final class LogUtils {
  private LogUtils() {
  }

  /**
   * Throws a NullPointerException with no message; otherwise it returns its argument so the check
   * can sit inside an expression.
   */
  static <T> T checkNotNull(T object) {
    if (object == null) {
      throw new NullPointerException();
    }
    return object;
  }

  static boolean isEmpty(CharSequence text) {
    return text == null || text.length() == 0;
  }

  static String getStackTraceString(Throwable throwable) {
    StringWriter writer = new StringWriter();
    // The writer flushes automatically, and printStackTrace also prints any cause chain.
    throwable.printStackTrace(new PrintWriter(writer, true));
    return writer.toString();
  }

  /**
   * "null" for null, the elements in brackets for arrays (nested ones too), toString otherwise.
   */
  static String toLogString(Object object) {
    if (object == null) {
      return "null";
    }
    if (!object.getClass().isArray()) {
      return object.toString();
    }
    StringBuilder builder = new StringBuilder("[");
    // Array.get boxes primitive elements and the recursion handles nested arrays: new int[][]{{1,
    // 2}, {3}} gives "[[1, 2], [3]]".
    for (int i = 0; i < Array.getLength(object); i++) {
      builder.append(i == 0 ? "" : ", ").append(toLogString(Array.get(object, i)));
    }
    return builder.append(']').toString();
  }
}
