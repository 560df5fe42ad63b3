package com.alvanex.logger;

/**
 * An adapter the logger hands each message to, if it reports the message as loggable.
 */
public interface Printer {
  void log(int priority, String tag, String message);

  boolean isLoggable(int priority, String tag);
}
