/*
 * Checks that Monitor turns each console line into a UDP datagram for the node's monitor port and
 * exits at end of input. The test feeds Monitor a piped System.in and listens on that port itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import csbnode.StandInNode;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import org.junit.Test;

/**
 * Monitor sends each console request to the node's monitoring port.
 */
public class MonitorTest {

    @Test
    public void monitorSendsItsRequestsAsFourByteInts() throws Exception {
        PipedOutputStream console = new PipedOutputStream();
        InputStream stdin = System.in;
        // Replaced before Monitor starts so that it reads the pipe; restored in finally so later
        // tests get the real stdin.
        System.setIn(new PipedInputStream(console));
        try (DatagramSocket udp = new DatagramSocket(StandInNode.MONITOR_PORT)) {
            udp.setSoTimeout(10000);
            Thread monitor = new Thread() {
                public void run() {
                    try {
                        Monitor.main(new String[] {"localhost"});
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            monitor.setDaemon(true);
            monitor.start();
            // Lines that arrive together are each sent, and end of input ends Monitor.
            console.write("qstats\nnodes\n".getBytes());
            console.close();
            for (int i = 0; i < 2; i++) {
                DatagramPacket p = new DatagramPacket(new byte[16], 16);
                udp.receive(p);
                // Each datagram is exactly four big-endian bytes: "qstats" arrives as 0 and
                // "nodes" as 1.
                assertArrayEquals(new byte[] {0, 0, 0, (byte) i}, Arrays.copyOf(p.getData(), p.getLength()));
            }
            monitor.join(5000);
            // Closing the pipe gives Monitor end of input, after which it must return within the 5
            // s join.
            assertFalse(monitor.isAlive());
        } finally {
            System.setIn(stdin);
        }
    }
}
