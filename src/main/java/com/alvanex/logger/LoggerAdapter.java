/*
 * Wraps a LogTarget as a Printer that accepts every priority and tag and passes each message
 * straight to the target.
 */
package com.alvanex.logger;

public class LoggerAdapter implements Printer {
  private final LogTarget delegate;

  public LoggerAdapter(LogTarget delegate) {
    this.delegate = LogUtils.checkNotNull(delegate);
  }

  @Override
  public void log(int priority, String tag, String message) {
    delegate.log(priority, tag, message);
  }

  @Override
  public boolean isLoggable(int priority, String tag) {
    return true;
  }
}
