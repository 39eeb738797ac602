/*
 * Prints incoming client messages, choosing what to print from the int opcode at absolute index 0,
 * read without moving the buffer position.
 */
package rendaVo;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import alleTia.MinaMessageListener;

public class ClientMsgListener implements MinaMessageListener {

	@Override
	public void onMessage(IoSession session, IoBuffer message) {
		if (message.getInt(0) == 1) { // echo endpoint opcode
			System.out.println("client msg listener; sessionId: " + session.getId() + "; " + message.getInt(0));
		} else if (message.getInt(0) == 2) { // create topic opcode
			// For opcode 2 the long just after the 4-byte opcode is printed; any other opcode
			// prints nothing.
			System.out.println("client msg listener; sessionId: " + session.getId() + "; " + message.getLong(4));
		}
	}

}
