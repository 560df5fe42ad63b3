package com.alvanex.logger;

/**
 * Prints each message to logcat under its tag, followed by up to methodCount frames of the code
 * that called the logger. Made with newBuilder().
 */
public class LogConfig implements LogTarget {
  private final int methodCount;
  private final String tag;
  private final LogTarget printer = new LogcatPrinter();

  private LogConfig(Builder builder) {
    methodCount = builder.methodCount;
    tag = builder.tag;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public void log(int priority, String onceTag, String message) {
    StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    // The caller's frames start right after the outermost frame of this package.
    int start = 0;
    for (int i = 0; i < trace.length; i++) {
      if (trace[i].getClassName().startsWith("com.alvanex.logger.")) {
        start = i + 1;
      }
    }
    StringBuilder builder = new StringBuilder(message);
    for (int i = start; i < trace.length && i < start + methodCount; i++) {
      builder.append("\n    at ").append(trace[i]);
    }
    printer.log(priority, onceTag == null ? tag : tag + "-" + onceTag, builder.toString());
  }

  public static class Builder {
    private int methodCount;
    private String tag;

    private Builder() {
    }

    public Builder methodCount(int methodCount) {
      this.methodCount = methodCount;
      return this;
    }

    public Builder tag(String tag) {
      this.tag = tag;
      return this;
    }

    public LogConfig build() {
      return new LogConfig(this);
    }
  }
}
