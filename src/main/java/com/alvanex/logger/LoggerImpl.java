/*
 * A package-private contract: register a Printer adapter, and log one object.
 */
package com.alvanex.logger;

interface LoggerImpl {
  void addAdapter(Printer adapter);

  void log(Object object);
}
