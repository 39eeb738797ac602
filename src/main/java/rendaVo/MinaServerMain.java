package rendaVo;

import java.io.IOException;

import simpleMinaServer.TcpServer;

public class MinaServerMain {
	
	private final static int PORT = 9123;
	
	public static void main(String[] args) throws IOException {
		@SuppressWarnings("unused")
		TcpServer srv = new TcpServer(null, PORT, new serverEventListener());
	}
}
