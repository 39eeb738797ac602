/*
 * Handles decoded messages on the server. It reads two bytes and uses the second as the opcode.
 * Requests 0, 2, 4 and 6 each carry an int request id and a UTF-8 string. Each of these is
 * answered with a 15-byte reply made of a byte 0, the next opcode up, the request id, status byte
 * 1 and a fixed long id from 1001 to 1004. Opcode 9 carries a topic line and a body line and is
 * echoed back under opcode 8. Opcode -1 closes the session. Every reply and the disconnect go
 * through the TcpServer given to the constructor.
 */
package rendaVo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Scanner;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import simpleMinaServer.TcpServer;

import alleTia.MinaMessageListener;

public class ServerMsgListener implements MinaMessageListener {

	/**
	 * Server used to send replies and to disconnect, set once in the constructor.
	 */
	TcpServer tcpServer;

	public ServerMsgListener(TcpServer server) {
		tcpServer = server;
	}

	@Override
	public void onMessage(IoSession session, IoBuffer message) {
		System.out.println("server msg listener; session.getId(): " + session.getId());
		// The first byte is read only to advance the position; the second overwrites rec and picks
		// the branch. get() returns a signed byte, so 0xFF gives -1.
		int rec = message.get(); // 0 - request response received. other - not
								 // request.
		rec = message.get();
		if(rec == 0) { // connect req
			int request_id = message.getInt();
			String clientId = null;
			try {
				// Reads the rest of the message as text; if decoding fails, clientId stays null,
				// the reply is still sent, and only the log shows null.
				clientId = message.getString(Charset.forName("UTF-8").newDecoder());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			// 15 bytes = 1 marker + 1 opcode + 4 request id + 1 status + 8 id.
			ByteBuffer buffer = ByteBuffer.allocate(15);
			buffer.put((byte)0); // request_response
			buffer.put((byte)1); // connect response opcode
			buffer.putInt(request_id); // write req_id
			buffer.put((byte)1); // write status = OK
			buffer.putLong(1001); // write client id
			buffer.flip();
			tcpServer.sendMessage(session, buffer);
			System.out.println("Connect response Message written by server msg listener... received: " + clientId);
		} else if(rec == 2) { // create topic req
			int request_id = message.getInt();
			String topicName = null;
			try {
				// Topic name decoded as in the connect branch; a failure leaves it null but the
				// reply is still sent.
				topicName = message.getString(Charset.forName("UTF-8").newDecoder());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			// Same 15-byte layout as the connect reply, with opcode 3 and id 1002.
			ByteBuffer buffer = ByteBuffer.allocate(15);
			buffer.put((byte)0); // request_response
			buffer.put((byte)3); // create topic response opcode
			buffer.putInt(request_id); // write req_id
			buffer.put((byte)1); // write status = OK
			buffer.putLong(1002); // write topic id
			buffer.flip();
			tcpServer.sendMessage(session, buffer);
			System.out.println("Create topic response Message written by server msg listener... received: " + topicName);
		} else if(rec == 4) { // create topic sub req
			int request_id = message.getInt();
			String topicName = null;
			try {
				topicName =  message.getString(Charset.forName("UTF-8").newDecoder());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			// Same 15-byte layout, with opcode 5 and id 1003.
			ByteBuffer buffer = ByteBuffer.allocate(15);
			buffer.put((byte)0); // request_response
			buffer.put((byte)5); // create topic sub response opcode
			buffer.putInt(request_id); // write req_id
			buffer.put((byte)1); // write status = OK
			buffer.putLong(1003); // write topic id
			buffer.flip();
			tcpServer.sendMessage(session, buffer);
			System.out.println("Create topic sub response Message written by server msg listener... received: " + topicName);
		} else if(rec == 6) { // create topic pub req
			int request_id = message.getInt();
			String topicName = null;
			try {
				topicName =  message.getString(Charset.forName("UTF-8").newDecoder());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			// Same 15-byte layout, with opcode 7 and id 1004.
			ByteBuffer buffer = ByteBuffer.allocate(15);
			buffer.put((byte)0); // request_response
			buffer.put((byte)7); // create topic pub response opcode
			buffer.putInt(request_id); // write req_id
			buffer.put((byte)1); // write status = OK
			buffer.putLong(1004); // write topic id
			buffer.flip();
			tcpServer.sendMessage(session, buffer);
			System.out.println("Create topic pub response Message written by server msg listener... received: " + topicName);
		} else if(rec == 9) { // msg from client. topic + msg
			String incomingMsg;
			try {
				// Unlike the other branches, a decoding failure here returns without replying.
				incomingMsg = message.getString(Charset.forName("UTF-8").newDecoder());
			} catch (CharacterCodingException e) {
				e.printStackTrace();
				return;
			}
			// The text must hold at least two lines, topic then body; otherwise nextLine throws
			// and no reply is sent.
			Scanner scanner = new Scanner(incomingMsg);
			String topicName = scanner.nextLine();
			String restMsg = scanner.nextLine();
			System.out.println("Msg pub sub; topic: " + topicName + "; rest: " + restMsg);
			// Size is the UTF-8 length of both lines with their newlines, plus 10 for the two
			// header bytes and the 8-byte topic id; "news" and "hi" give 8 + 10 = 18 bytes.
			ByteBuffer buffer = ByteBuffer.allocate((topicName + '\n' + restMsg + '\n').getBytes(Charset.forName("UTF-8")).length + 10);
			buffer.put((byte)0); // request_response
			buffer.put((byte)8); // msg pub response opcode
			// This id is the same fixed value as the one in the create-topic-pub reply.
			buffer.putLong(1004); // topic id
			String pr_msg = topicName + '\n';
			buffer.put(pr_msg.getBytes(Charset.forName("UTF-8")));
			pr_msg =  restMsg + '\n';
			buffer.put(pr_msg.getBytes(Charset.forName("UTF-8")));
			buffer.flip();
			tcpServer.sendMessage(session, buffer);
			System.out.println("msg pub response Message written by server msg listener... received: " + topicName);
		}
		// Checked separately after the chain; opcodes not handled above, such as 1 or 3, fall
		// through here and are ignored.
		if(rec == -1) {
			tcpServer.disconnect(session);
			return;
		}
	}

}
