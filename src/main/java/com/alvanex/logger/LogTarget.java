package com.alvanex.logger;

/**
 * Takes one finished log line: its priority, tag and message.
 */
public interface LogTarget {
  void log(int priority, String tag, String message);
}
