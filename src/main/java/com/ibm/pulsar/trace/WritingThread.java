package com.ibm.pulsar.trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * <p>The one background thread that writes trace jobs in the order they were enqueued, so
 * callers never wait for the writer. Each job gets its time when it is taken. When the JVM exits,
 * a shutdown hook stops the thread after its current job and writes the jobs still queued.
 * 
 */
final class WritingThread extends Thread {

  private static final WritingThread _instance = new WritingThread();

  private final LinkedBlockingQueue<Tracer.TraceJob> _jobs = new LinkedBlockingQueue<Tracer.TraceJob>();
  private final SimpleDateFormat _timeFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ");

  private WritingThread() {
    super("TraceWritingThread");
    setDaemon(true);
    start();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        WritingThread.this.interrupt();
        try {
          WritingThread.this.join();
        } catch (InterruptedException e) {
          // write what is queued anyway
        }
        writeQueued();
      }
    });
  }

  static WritingThread getInstance() {
    return _instance;
  }

  void enqueueJob(Tracer.TraceJob job) {
    _jobs.add(job);
  }

  public void run() {
    try {
      while (true) {
        write(_jobs.take());
      }
    } catch (InterruptedException e) {
      // the JVM is exiting: the shutdown hook writes the rest
    }
  }

  private synchronized void write(Tracer.TraceJob job) {
    job.setTime(_timeFormat.format(new Date()));
    job.execute();
  }

  private void writeQueued() {
    Tracer.TraceJob job;
    while ((job = _jobs.poll()) != null) {
      write(job);
    }
  }
}
