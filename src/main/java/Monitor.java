/*
 * Sends monitoring requests over UDP: each line read from standard input becomes a four-byte
 * request code sent to port 10123 on the host named by the first argument, or on the local host if
 * no argument is given. The loop runs until standard input ends.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Monitor {
	
	public static void main(String[] args) throws SocketException,
			UnknownHostException {

		DatagramSocket udpSocket = new DatagramSocket();
		InetAddress ia;
		if (args.length > 0) {
			ia = InetAddress.getByName(args[0]);
		} else {
			ia = InetAddress.getLocalHost();
		}

		System.out.println("Type qstats or nodes");

		BufferedReader br = new BufferedReader(new InputStreamReader(
				System.in));
		while (true) {
			try {
				String in = br.readLine();

				// readLine returns null at end of input; nothing is sent and the loop ends.
				if (in != null) {
					// Any line other than qstats or nodes keeps 0 and goes out as the same code as
					// qstats, with no notice printed.
					int req_id = 0;
					if (in.equalsIgnoreCase("qstats")) {
						req_id = 0;
						System.out.println("Q stats - sending request");
					} else if (in.equalsIgnoreCase("nodes")) {
						System.out.println("Node stats - sending request");
						req_id = 1;
					}
					// ByteBuffer writes big-endian by default, so code 1 is sent as bytes 00 00 00
					// 01.
					ByteBuffer bb = ByteBuffer.allocate(4);
					bb.putInt(req_id);
					byte[] payload = bb.array();
					DatagramPacket packet = new DatagramPacket(payload,
							payload.length, ia, 10123);
					udpSocket.send(packet);
				} else {
					break;
				}
			} catch (IOException ex) {
				// A failed read or send is only printed, and the loop goes on to the next line.
				System.out.println("Failed to get input " + ex);
			}
		}
	}
}
