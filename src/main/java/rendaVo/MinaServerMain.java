/*
 * Starts a TcpServer on port 9123 and then hands it to the event listener, which uses it to
 * register message handlers and send replies.
 */
package rendaVo;

import java.io.IOException;

import simpleMinaServer.TcpServer;

public class MinaServerMain {
	
	private final static int PORT = 9123;
	
	public static void main(String[] args) throws IOException {
		serverEventListener listener = new serverEventListener();
		listener._server = new TcpServer(null, PORT, listener);
	}
}
