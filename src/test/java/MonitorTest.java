import static org.junit.Assert.assertArrayEquals;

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
            String[] commands = {"qstats\n", "nodes\n"};
            for (int i = 0; i < commands.length; i++) {
                console.write(commands[i].getBytes());
                console.flush();
                DatagramPacket p = new DatagramPacket(new byte[16], 16);
                udp.receive(p);
                assertArrayEquals(new byte[] {0, 0, 0, (byte) i}, Arrays.copyOf(p.getData(), p.getLength()));
            }
        } finally {
            System.setIn(stdin);
        }
    }
}
