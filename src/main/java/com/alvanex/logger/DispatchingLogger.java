package com.alvanex.logger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends each log message to every registered Printer that accepts its priority and tag. A
 * per-thread tag is used once and then cleared, and the logging methods are synchronized on this
 * instance.
 */
class DispatchingLogger implements LoggerImpl {
  private final ThreadLocal<String> tag = new ThreadLocal<String>();
  private final List<Printer> adapters = new ArrayList<>();

  /**
   * Reads and removes the calling thread's tag, so a tag applies to one message only.
   */
  private String popTag() {
    String tag = this.tag.get();
    if (tag != null) {
      this.tag.remove();
      return tag;
    } else {
      return null;
    }
  }

  /**
   * Formats only when there are arguments, so a message containing "%" and no arguments passes
   * through unchanged.
   */
  private String formatMessage(String format, Object... args) {
    return (args != null && args.length != 0) ? String.format(format, args) : format;
  }

  private synchronized void logWithThrowable(int priority, Throwable throwable, String msg, Object... args) {
    LogUtils.checkNotNull(msg);
    printToAdapters(priority, popTag(), formatMessage(msg, args), throwable);
  }

  /**
   * A message plus a throwable becomes "msg : stacktrace", a null message becomes just the stack
   * trace, and an empty result is replaced with a placeholder. Each adapter may then skip the
   * message through isLoggable.
   */
  public synchronized void printToAdapters(int priority, String tag, String msg, Throwable throwable) {
    if ((throwable != null) && (msg != null)) {
      msg = msg + " : " + LogUtils.getStackTraceString(throwable);
    }
    if ((throwable != null) && (msg == null)) {
      msg = LogUtils.getStackTraceString(throwable);
    }
    if (LogUtils.isEmpty(msg)) {
      msg = "Empty/NULL log message";
    }
    for (Printer adapter : adapters) {
      if (!adapter.isLoggable(priority, tag)) {
        continue;
      }
      adapter.log(priority, tag, msg);
    }
  }

  @Override
  public synchronized void addAdapter(Printer adapter) {
    adapters.add(LogUtils.checkNotNull(adapter));
  }

  @Override
  public void log(Object object) {
    // Objects are turned into strings and logged at DEBUG with no throwable or format arguments.
    logWithThrowable(Log.DEBUG, null, LogUtils.toLogString(object));
  }
}
