/*
 * Takes trace and log-message requests through static calls, turns each into finished text and
 * queues it as a TraceJob on the writing thread. Entry, exit, event and debug append their
 * parameters to the raw message. The NLS methods instead look up a MessageFormat by key in the
 * component's resource bundle. Each job records the calling thread's ID when it is created and,
 * when executed, writes through the current TraceWriter while holding a shared lock. A null writer
 * silences all output. register supplies the TraceComponent and bundle that the NLS methods depend
 * on.
 */
package com.ibm.pulsar.trace;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <p>Static entry point for trace lines and NLS based log messages. Lines are handed to
 * the writing thread as jobs and written by the current TraceWriter.
 * 
 */
public final class Tracer {

  private static final Object _mutex = new Object();
  private static final WritingThread _wThread = WritingThread.getInstance();
  private static ThreadLocal _threadID = new ThreadLocal() {
    protected synchronized Object initialValue() {
      // Each thread's ID is fixed once as six-digit hex, so thread 26 gives "00001a".
      return String.format("%06x", Thread.currentThread().getId());
    }
  };
  /**
   * Volatile so every thread sees a setTrWriter change at once; null turns off tracing, because
   * each method and each job checks it.
   */
  private static volatile TraceWriter _writer = new DefaultTraceWriter();
  /**
   * Bundles cached by name; register fills the cache, and getResourceBundle checks it before
   * loading.
   */
  private static final Map<String, ResourceBundle> _resourceBundleMap = 
    new HashMap<String, ResourceBundle>(128);
  
  private static final String NLS_KEY_NOT_FOUND =
    "Could not find NLSkey {0} in nlsprops bundle {1}. NLS params were {2}";
  
  public static synchronized void setTrWriter(TraceWriter writer) {
    _writer = writer;
  }
  
  public static synchronized TraceComponent register(Class cls, String componentName, 
      String subComponentName, String resourceBundleName) {
    ResourceBundle rb = getResourceBundle(resourceBundleName);
    // When loading fails an EmptyResourceBundle is used, so the component always has a bundle and
    // a failed key lookup reaches the not-found text instead of a NullPointerException.
    if (rb == null) {
      // No need to synchronize - we're in synchronized register(...)
      rb = new EmptyResourceBundle(resourceBundleName);
    }
    _resourceBundleMap.put(resourceBundleName, rb);
    return new TraceComponent(cls, componentName, subComponentName, rb);
  }

  public static void entry(TraceComponent tc, String msg) {
    // Passing null as the varargs array makes prepareTraceLine return the message unchanged.
    entry(tc, msg, null);
  }
  
  public static void entry(TraceComponent tc, String msg, Object... params) {
    if (_writer==null) return;
    TraceJob tj = new TraceJob(TraceWriter.ENTRY, prepareTraceLine(msg, params));
    _wThread.enqueueJob(tj);
  }

  public static void debug(TraceComponent tc, String msg) {
    debug(tc, msg, null);
  }
  
  public static void debug(TraceComponent tc, String msg, Object... params) {
    if (_writer==null) return;
    TraceJob tj = new TraceJob(TraceWriter.DEBUG, prepareTraceLine(msg, params));
    _wThread.enqueueJob(tj);
  }

  public static void exit(TraceComponent tc, String msg) {
    exit(tc, msg, null);
  }

  public static synchronized void exit(TraceComponent tc, String msg, Object... params) {
    if (_writer==null) return;
    TraceJob tj = new TraceJob(TraceWriter.EXIT, prepareTraceLine(msg, params));
    _wThread.enqueueJob(tj);
  }

  public static void event(TraceComponent tc, String msg) {
    event(tc, msg, null);
  }

  public static void event(TraceComponent tc, String msg, Object... params) {
    if (_writer==null) return;
    TraceJob tj = new TraceJob(TraceWriter.EVENT, prepareTraceLine(msg, params));
    _wThread.enqueueJob(tj);
  }
    
  private static final void invoke(int logLevel, TraceComponent tc, String msgKey, Object[] objs){
    if (_writer==null) return;
    Object[] objects;
    if (objs == null) {
      objects = new Object[0];
    } else {
      objects = new Object[objs.length];
      for (int i=0; i<objects.length; i++) {
        if (objs[i] instanceof Throwable) {
          // to eliminate any NoClassDefFoundErrors due to original exception inner classes we
          //   render the Throwable as a string
          objects[i] = throwableToString((Throwable)objs[i]);
        } else {
          objects[i] = objs[i];
        }
      }
    }
    String levelTag;
    // The tag starts the line; any level outside the five message levels gets " ? ".
    switch(logLevel) {
    case TraceWriter.INFO:
      levelTag = " I ";
      break;
    case TraceWriter.AUDIT:
      levelTag = " A ";
      break;
    case TraceWriter.WARNING:
      levelTag = " W ";
      break;
    case TraceWriter.ERROR:
      levelTag = " E ";
      break;
    case TraceWriter.FATAL_ERROR:
      levelTag = " F ";
      break;
    default:
      levelTag = " ? ";
      break;
    }
    ResourceBundle rb = tc.getResourceBundle();
    MessageFormat mf = rb.getMessageFormat(msgKey);
    // A missing key still logs a line naming the key, the bundle and the parameters, e.g. "Could
    // not find NLSkey X in nlsprops bundle B. NLS params were [1]".
    if (mf == null) {
      levelTag += MessageFormat.format(NLS_KEY_NOT_FOUND, 
                       msgKey, rb.getName(), Arrays.asList(objects));
    } else {
      levelTag += mf.format(objects);
    }
    TraceJob tj = new TraceJob(logLevel, levelTag);
    _wThread.enqueueJob(tj);
  } 

  public final static void fatal(TraceComponent tc, String msgKey, Object... objs) {
    invoke(TraceWriter.FATAL_ERROR, tc, msgKey, objs);
  }

  public final static void fatal(TraceComponent tc, String msgKey){
    invoke(TraceWriter.FATAL_ERROR, tc, msgKey, null);
  }

  public final static void error(TraceComponent tc, String msgKey, Object... objs) {
    invoke(TraceWriter.ERROR, tc, msgKey, objs);
  }

  public final static void error(TraceComponent tc, String msgKey) {
    invoke(TraceWriter.ERROR, tc, msgKey, null);
  }

  public final static void info(TraceComponent tc, String msgKey, Object... objs) {
    invoke(TraceWriter.INFO, tc, msgKey, objs);
  }

  public final static void info(TraceComponent tc, String msgKey) {
    invoke(TraceWriter.INFO, tc, msgKey, null);
  }

  public final static void warning(TraceComponent tc, String msgKey, Object... objs) {
    invoke(TraceWriter.WARNING, tc, msgKey, objs);
  }

  public final static void warning(TraceComponent tc, String msgKey) {
    invoke(TraceWriter.WARNING, tc, msgKey, null);
  }

  public final static void audit(TraceComponent tc, String msgKey, Object... objs){
    invoke(TraceWriter.AUDIT, tc, msgKey, objs);
   }

  public final static void audit(TraceComponent tc, String msgKey){
    invoke(TraceWriter.AUDIT, tc, msgKey, null);
  }

  public static void setLogLevel(String packageName, boolean eventEnabled, boolean debugEnabled, boolean entryExitEnabled) {
    TraceComponent.setLogLevel(packageName, eventEnabled, debugEnabled, entryExitEnabled);
  }
  public static void setLogLevel(Class classObject, boolean eventEnabled, boolean debugEnabled, boolean entryExitEnabled) {
    TraceComponent.setLogLevel(classObject, eventEnabled, debugEnabled, entryExitEnabled);
  }
  
// *****************************************************
// Private methods
  private final static ResourceBundle getResourceBundle(String resourceBundleName) {
    // Only the synchronized register calls this, which keeps the unsynchronized HashMap
    // consistent.
    ResourceBundle result = _resourceBundleMap.get(resourceBundleName);
    if(result != null){
      return result;
    } // else

    try {
      // Load the bundle class by name and create it with its no-arg constructor
      Class cl = Class.forName(resourceBundleName);
      Constructor ctor = cl.getConstructor();
      result = (ResourceBundle)ctor.newInstance();
    }
    catch (Throwable e) {
      System.err.println("Failed to load resource bundle: " + resourceBundleName);
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Gives the full printed stack trace, including causes, as a string for the message parameters.
   */
  private static String throwableToString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // Start the stack trace on a new line
    pw.println(); 
    t.printStackTrace(pw);
    return sw.toString();
  }

  private static String prepareTraceLine(String msg, Object[] params) {
    // Example: "start" with params {1, null} gives "start {1, null}", and an empty array gives
    // "start {}".
    if (params == null) return msg;
    StringBuffer sb = new StringBuffer(msg);
    sb.append(" {");
    for (int i=0; i<params.length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(String.valueOf(params[i]));
    }
    sb.append('}');
    return sb.toString();
  }
  
  /**
   * The level, message and thread ID are captured at creation; _time is set afterwards through
   * setTime.
   */
  static final class TraceJob {
    private String _time;
    private final String _tid;
    private final int _logLevel;
    private final String _msg;
    private TraceJob(int logLevel, String msg) {
      _logLevel = logLevel;
      _msg = msg;
      // Read on the creating thread, so the line carries the caller's ID rather than the ID of the
      // thread that runs execute.
      _tid = (String)Tracer._threadID.get();
    }

    void execute() {
      synchronized(_mutex) {
        // Read once, so the null check and the write use the same writer even if setTrWriter runs
        // meanwhile; the shared lock stops two jobs from writing at the same time.
        TraceWriter writer = _writer;
        if (writer==null) return; 
        writer.writeTraceLine(_logLevel, _time, _tid, _msg);
      }
    }

    /**
     * execute passes whatever time was set here, or null if setTime was never called.
     */
    void setTime(String time) {
      _time = time;
    }
  }
}
