/*
 * Reacts to server session events. When a session is created it attaches a new ServerMsgListener
 * to it. When the session opens it sends an 8-byte message made of int opcode 1 and the value 17.
 * _server must be set before any event arrives, because both branches use it.
 */
package rendaVo;

import java.nio.ByteBuffer;

import simpleMinaServer.TcpServer;

import alleTia.EventType;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;

public class serverEventListener implements SessionEventListener {

    TcpServer _server; // passed to ServerMsgListener

	@Override
	public void onEvent(SessionEvent event) {
		System.out.println("server enevts listener type: " + event.getType() + "; session: " + event.getSession().getId());
		if (event.getType() == EventType.SESSION_CREATED) {
		    // Each session gets its own handler, which is bound to the same server.
		    _server.setMsgListener(event.getSession(), new ServerMsgListener(_server));
		}
		
    	if (event.getType() == EventType.SESSION_OPENED) {
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.putInt(1); // echo endpoint request opcode
			// The value 17 is what the client's echo listener prints for opcode 1.
			buffer.putInt(17);
			buffer.flip();
		    _server.sendMessage(event.getSession(), buffer);
    	}
	}

}
