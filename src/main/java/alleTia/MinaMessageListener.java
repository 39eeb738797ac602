/*
 * Callback that receives one decoded message buffer along with the session it arrived on.
 */
package alleTia;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public interface MinaMessageListener {
	void onMessage(IoSession session, IoBuffer message);
}
