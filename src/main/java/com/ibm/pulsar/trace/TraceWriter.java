/*
 * Receives each finished line with its numeric level, time and thread ID; the constants are the
 * level codes Tracer passes, with EXIT numbered 9.
 */
package com.ibm.pulsar.trace;

public interface TraceWriter {

  public static final int DEBUG   = 1;
  public static final int ENTRY   = 2;
  public static final int EXIT    = 9;
  public static final int EVENT   = 3;
  public static final int INFO    = 4;
  public static final int AUDIT   = 5;
  public static final int WARNING = 6;
  public static final int ERROR   = 7;
  public static final int FATAL_ERROR = 8;
  
  void writeTraceLine(int logLevel, String time, String threadId, String traceLine);
}
