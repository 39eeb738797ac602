/*
 * Writes each trace line to a PrintWriter, either one opened on a named file or one the caller
 * supplies, and flushes after every line.
 */
package com.ibm.pulsar.trace;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class TraceWriterImpl implements TraceWriter {
  
  private final PrintWriter _writer;

  public TraceWriterImpl(String logFileName) {
    PrintWriter writer = null;
    try {
      // If the file cannot be opened, the error is printed and _writer stays null; later writes
      // then fail and are reported on standard error.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(logFileName)));
    } catch(Exception e) {
      e.printStackTrace();
    }
    synchronized(this) {
      _writer = writer;
    }
  }

  public TraceWriterImpl(PrintWriter writer) {
    synchronized(this) {
      _writer = writer;
    }
  }

  public void writeTraceLine(int logLevel, String time, String threadID, String traceLine){
    try {
      StringBuffer sb = new StringBuffer(traceLine.length()+32);
      // Time and thread ID are joined with no separator; a space precedes the trace line.
      sb.append(time).append(threadID).append(' ').append(traceLine);
      _writer.println(sb);
      _writer.flush();
    } catch(Throwable e) {
      System.err.println("Failed to write trace");
      e.printStackTrace();
    }
  }
}
