/*
 * Writes each message to Android logcat at the given priority, using "NO_TAG" when the tag is
 * null.
 */
package com.alvanex.logger;

import android.util.Log;

public class LogcatPrinter implements LogTarget {
  @Override
  public void log(int priority, String tag, String message) {
    LogUtils.checkNotNull(message);
    Log.println(priority, tag == null ? "NO_TAG" : tag, message);
  }
}
