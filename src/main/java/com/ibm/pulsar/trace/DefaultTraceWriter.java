package com.ibm.pulsar.trace;

/**
 *
 * <p> Package-private default writer that prints trace lines to standard output.
 * 
 */
class DefaultTraceWriter implements TraceWriter {

  /**
   * Prints the level in square brackets, then the time, thread id and line, separated by spaces.
   */
  public void writeTraceLine(int logLevel, String time, String tid, String traceLine) {
    System.out.println("["+logLevel+"] "+time+ ' ' +tid+ ' ' + traceLine);
  }

}
