/*
 * Tests the Tracer and TraceBuffer API: how lines are formatted and handed to a TraceWriter, NLS
 * message lookup, log levels set per package and per class, and TraceWriterImpl writing to a file,
 * including from a process that exits right after tracing. captureLines installs a writer that
 * checks the time and thread id and queues each line as level, a bar, then the text. line() reads
 * that queue with a 5 s timeout. restoreWriter puts a DefaultTraceWriter back, so later tests do
 * not write into this test's queue.
 */
package com.ibm.pulsar.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TraceTest {

    /** NLS bundle loaded by Tracer by name. */
    public static class Messages extends ResourceBundle {
        protected String[][] getContents() {
            // T0001I is the only key, so T0002W below exercises the missing-key path.
            return new String[][] { { "T0001I", "value {0} of {1}" } };
        }
    }

    /** A short-lived program: traces numbered lines to the file it is given and returns. */
    public static class ShortLivedProgram {
        public static void main(String[] args) {
            // main returns right after the loop, so every one of the 3000 lines not yet written
            // when it ends must still reach the file for the test to pass.
            TraceComponent tc = Tracer.register(ShortLivedProgram.class, "Short", null, Messages.class.getName());
            Tracer.setTrWriter(new TraceWriterImpl(args[0]));
            for (int i = 0; i < 3000; i++) Tracer.event(tc, "line", i);
        }
    }

    final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

    @Before
    public void captureLines() {
        Tracer.setTrWriter(new TraceWriter() {
            public void writeTraceLine(int logLevel, String time, String threadId, String traceLine) {
                // The thread id must be six or more lowercase hex digits.
                assertTrue(time != null && threadId.matches("[0-9a-f]{6,}"));
                lines.add(logLevel + "|" + traceLine);
            }
        });
    }

    @After
    public void restoreWriter() {
        Tracer.setTrWriter(new DefaultTraceWriter());
    }

    String line() throws InterruptedException {
        return lines.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void traceBufferLinesCarryMarkerPrefixAndProperties() throws Exception {
        TraceComponent tc = Tracer.register(TraceTest.class, "Comp", "Sub", Messages.class.getName());
        // The second property with key k shows up as k.1 in the expected line.
        TraceBuffer.entry(tc, "id1", "run", "start").addProperty("k", 1).addProperty("k", "again").invoke();
        TraceBuffer.exit(tc, null, "run", null).invoke();
        TraceBuffer.event(tc, null, null, " ").addProperty(TraceBuffer.propertyList("inner").addProperty("x", true)).invoke();
        TraceBuffer.debug(tc, null, "run", "d").invoke();
        // A property list invoked on its own writes no line; the final 300 ms poll returning null
        // checks this.
        TraceBuffer.propertyList().addProperty("ignored", 0).invoke();
        // Entry lines use the > marker, then component, sub name, simple class name and method
        // joined by dots, then the id, the quoted text and the properties. Exit uses <, event uses
        // e and has no method here, and debug uses d.
        assertEquals(TraceWriter.ENTRY + "| > Comp.Sub.TraceTest.run: id1:  \"start\" {k=[1], k.1=[again]} ", line());
        assertEquals(TraceWriter.EXIT + "| < Comp.Sub.TraceTest.run: ", line());
        assertEquals(TraceWriter.EVENT + "| e Comp.Sub.TraceTest:  {inner=[ {x=[true]} ]} ", line());
        assertEquals(TraceWriter.DEBUG + "| d Comp.Sub.TraceTest.run:  \"d\"", line());
        assertEquals(null, lines.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void nlsMessagesAreFormattedAndMissingKeysNamed() throws Exception {
        TraceComponent tc = Tracer.register(TraceTest.class, "Comp", null, Messages.class.getName());
        // The params fill the pattern, so 5 and ten give "value 5 of ten".
        Tracer.info(tc, "T0001I", 5, "ten");
        Tracer.warning(tc, "T0002W", "p");
        Tracer.error(tc, "T0001I", new IllegalStateException("boom"), "x");
        assertEquals(TraceWriter.INFO + "| I value 5 of ten", line());
        assertEquals(TraceWriter.WARNING + "| W Could not find NLSkey T0002W in nlsprops bundle "
                + Messages.class.getName() + ". NLS params were [p]", line());
        String error = line();
        // Only the start is compared, because the exception's stack trace follows.
        assertTrue(error, error.startsWith(TraceWriter.ERROR + "| E value \njava.lang.IllegalStateException: boom"));

        // A bundle name that does not resolve still registers; each lookup then reports the key as
        // missing, with empty params.
        TraceComponent noBundle = Tracer.register(TraceTest.class, "Comp", null, "no.such.Bundle");
        Tracer.fatal(noBundle, "T0001I");
        assertEquals(TraceWriter.FATAL_ERROR + "| F Could not find NLSkey T0001I in nlsprops bundle no.such.Bundle. NLS params were []", line());
    }

    /**
     * The assertions require that a setting for com.ibm.pulsar does not reach a class in
     * com.ibm.pulsar.trace. With (false, true, false) debug turns on while event and entry stay
     * off. With (true, false, true) on String, event and exit turn on but debug does not. A class
     * setting for String leaves TraceTest unchanged.
     */
    @Test
    public void logLevelsSwitchByPackageAndByClass() {
        TraceComponent here = Tracer.register(TraceTest.class, "Comp", null, Messages.class.getName());
        TraceComponent other = Tracer.register(String.class, "Comp", null, Messages.class.getName());
        assertFalse(TraceBuffer.isDebugEnabled(here));
        Tracer.setLogLevel("com.ibm.pulsar", true, true, true);
        assertFalse(TraceBuffer.isDebugEnabled(here));
        Tracer.setLogLevel("com.ibm.pulsar.trace", false, true, false);
        assertTrue(TraceBuffer.isDebugEnabled(here));
        assertFalse(TraceBuffer.isEventEnabled(here) || TraceBuffer.isEntryEnabled(here));
        assertFalse(TraceBuffer.isDebugEnabled(other));
        Tracer.setLogLevel(String.class, true, false, true);
        assertTrue(TraceBuffer.isEventEnabled(other) && TraceBuffer.isExitEnabled(other));
        assertFalse(TraceBuffer.isDebugEnabled(other));
        assertTrue(TraceBuffer.isDebugEnabled(here));
    }

    @Test
    public void traceWriterImplWritesLinesToItsFile() throws Exception {
        File file = File.createTempFile("trace", ".log");
        file.deleteOnExit();
        Tracer.setTrWriter(new TraceWriterImpl(file.getPath()));
        TraceComponent tc = Tracer.register(TraceTest.class, "File", null, Messages.class.getName());
        Tracer.audit(tc, "T0001I", 1, 2);
        String content = "";
        // The file may be written some time after audit returns, so it is read up to 50 times, 100
        // ms apart, until the text shows up.
        for (int i = 0; i < 50 && !content.contains("value"); i++) {
            Thread.sleep(100);
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        // The expected format is the time in brackets, the hex thread id, two spaces, A, then the
        // message.
        assertTrue(content, content.matches("\\[.+\\] [0-9a-f]{6,}  A value 1 of 2\\s*"));
    }

    @Test
    public void linesQueuedAtExitAreWrittenOnceInOrder() throws Exception {
        File file = File.createTempFile("trace", ".log");
        file.deleteOnExit();
        // All three runs share one file, and after each run it must hold exactly 3000 lines, so an
        // earlier run's lines must not remain.
        for (int run = 0; run < 3; run++) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-cp", System.getProperty("java.class.path"), ShortLivedProgram.class.getName(), file.getPath())
                    .inheritIO().start();
            assertEquals(0, p.waitFor());
            List<String> written = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            assertEquals(3000, written.size());
            // Each line must end with its own number in braces, which proves both order and that
            // no line is lost or repeated.
            for (int i = 0; i < 3000; i++) assertTrue(written.get(i), written.get(i).endsWith(" line {" + i + "}"));
        }
    }
}
