/*
 * Runs the testing programs TTester, RespTest and AsynchReqSample2 as separate JVM processes
 * against a StandInNode and checks what they print. Program starts a child java process with this
 * JVM's class path and the node's endpoint. A daemon thread copies the child's merged output, line
 * by line, into a queue that await reads. stop force-kills every started process before it closes
 * the node.
 */
package com.ibm.csb.client.testing;

import static org.junit.Assert.assertTrue;

import csbnode.StandInNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The testing programs, run as their users run them, against the node stand-in.
 */
public class ProgramsTest {

    int port;
    StandInNode node;
    final List<Process> processes = new ArrayList<Process>();

    @Before
    public void startNode() throws Exception {
        // Port 0 picks a free port; the socket is closed at once so that the node can bind that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        node = new StandInNode(port);
    }

    @After
    public void stop() {
        for (Process p : processes) p.destroyForcibly();
        node.close();
    }

    /** A started program and the lines it prints. */
    final class Program {
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        Program(String... command) throws Exception {
            // The child uses the same java binary and class path as the test. The simpleLogger
            // level of warn keeps info log lines out of the output that await scans.
            List<String> cmd = new ArrayList<String>(Arrays.asList(
                    System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Dcsb.endpoint=localhost:" + port, "-Dorg.slf4j.simpleLogger.defaultLogLevel=warn",
                    "-cp", System.getProperty("java.class.path")));
            cmd.addAll(Arrays.asList(command));
            // Merging stderr into stdout lets await also see errors the program prints.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            processes.add(process);
            Thread reader = new Thread() {
                public void run() {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = r.readLine()) != null) lines.add(line);
                    } catch (Exception e) {
                        // the program ended
                    }
                }
            };
            // As a daemon, a reader still blocked on a live program cannot keep the test JVM
            // running.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until each text has been printed, in any order. */
        void await(String... texts) throws InterruptedException {
            List<String> missing = new ArrayList<String>(Arrays.asList(texts));
            // One 20 s deadline covers the whole call, not each line. Once it has passed, the
            // timeout given to poll is zero or negative, so poll returns null at once and the
            // assertion fails, naming the texts still missing.
            long end = System.currentTimeMillis() + 20000;
            while (!missing.isEmpty()) {
                String line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertTrue("program printed no lines with: " + missing, line != null);
                // A copy is iterated because texts are removed from missing inside the loop; one
                // line can satisfy several texts.
                for (String text : new ArrayList<String>(missing)) {
                    if (line.contains(text)) missing.remove(text);
                }
            }
        }
    }

    /**
     * Besides the three printed lines, the program must still be running afterwards, so exiting or
     * crashing fails the test.
     */
    @Test
    public void tTesterPublishesAndReceivesOnItsTopics() throws Exception {
        Program tt = new Program(TTester.class.getName(), "localhost", "" + port, "2", "5", "1");
        tt.await("Created topic publisher for Topic1", "RECEIVED on Topic0", "RECEIVED on Topic1");
        assertTrue(tt.process.isAlive());
    }

    /**
     * The requester starts only after both services report that they started. Its output must
     * contain one answer from each service: an advice from the first and a failure text from the
     * second.
     */
    @Test
    public void asynchReqSample2GetsAnswersFromBothRespTests() throws Exception {
        Program service1 = new Program(RespTest.class.getName(), "AgroAdviseService1");
        Program service2 = new Program(RespTest.class.getName(), "AgroAdviseService2");
        service1.await("Started Response service");
        service2.await("Started Response service");
        Program requester = new Program(AsynchReqSample2.class.getName(), "localhost", "" + port);
        requester.await("Got Advice for WateringAmountLiters: 27. From AgroAdviseService1",
                "Failed to create advice: Cant advise for barley at Toulouse. From AgroAdviseService2");
    }
}
