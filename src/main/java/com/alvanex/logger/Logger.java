/*
 * Static entry point that forwards adapter registration and logging to one shared
 * DispatchingLogger.
 */
package com.alvanex.logger;

public final class Logger {
  private Logger() {
  }

  private static LoggerImpl logger = new DispatchingLogger();

  public static void addAdapter(Printer adapter) {
    logger.addAdapter(LogUtils.checkNotNull(adapter));
  }

  public static void log(Object result) {
    logger.log(result);
  }
}
