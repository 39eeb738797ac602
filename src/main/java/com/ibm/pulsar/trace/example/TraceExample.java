package com.ibm.pulsar.trace.example;

import com.ibm.pulsar.trace.ResourceBundle;
import com.ibm.pulsar.trace.TraceBuffer;
import com.ibm.pulsar.trace.TraceComponent;
import com.ibm.pulsar.trace.TraceWriterImpl;
import com.ibm.pulsar.trace.Tracer;

/**
 * Example of the trace library: a registered component with an NLS bundle, entry, debug and exit
 * lines through TraceBuffer, and NLS messages. With a file name argument the lines are written to
 * that file by TraceWriterImpl, otherwise to standard output.
 */
public class TraceExample {

  /** The example's NLS bundle, loaded by Tracer by class name. */
  public static class Messages extends ResourceBundle {
    protected String[][] getContents() {
      return new String[][] {
        { "EX0001I", "Example started with {0} argument(s)" },
        { "EX0002E", "Division failed: {0}" },
      };
    }
  }

  private static final TraceComponent tc =
    Tracer.register(TraceExample.class, "Example", "Main", Messages.class.getName());

  public static void main(String[] args) {
    if (args.length > 0) {
      Tracer.setTrWriter(new TraceWriterImpl(args[0]));
    }
    Tracer.setLogLevel(TraceExample.class, true, true, true);

    if (TraceBuffer.isEntryEnabled(tc)) {
      TraceBuffer.entry(tc, null, "main", "starting").addProperty("args", args).invoke();
    }
    Tracer.info(tc, "EX0001I", args.length);
    try {
      int zero = 0;
      System.out.println(1 / zero);
    } catch (ArithmeticException e) {
      Tracer.error(tc, "EX0002E", e.getMessage());
    }
    if (TraceBuffer.isDebugEnabled(tc)) {
      TraceBuffer.debug(tc, "instance1", "main", "state").addProperty("count", 2).addProperty("done", true).invoke();
    }
    Tracer.warning(tc, "EX9999W", "a key the bundle does not have");
    if (TraceBuffer.isExitEnabled(tc)) {
      TraceBuffer.exit(tc, null, "main", null).invoke();
    }
    if (args.length > 0) {
      System.out.println("Trace written to " + args[0]);
    }
  }
}
