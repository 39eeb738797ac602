/*
 * Decodes each frame from the node: a protocol version byte, a message type byte, then a
 * type-specific body read field by field in wire order. Request responses become NodeResponse
 * objects stored in the session's _nodeResponses map under their request id, after which waiters
 * are woken with notifyAll on that map. Pushed messages and queue events go to the session's
 * receive methods, and freeze frames toggle the session's frozen state. Strings arrive as UTF-8
 * with a 2-byte length prefix and are decoded by one decoder kept for the listener's lifetime.
 */
package com.ibm.csb.client.impl;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import alleTia.MinaMessageListener;

public class MinaClientMsgListener implements MinaMessageListener {

    final Logger logger = LoggerFactory.getLogger(MinaClientMsgListener.class);

    private SessionImpl _csbSession = null;

    /**
     * Created once and reused for every length-prefixed string this listener reads.
     */
    private CharsetDecoder _charSetDecoder;

    public MinaClientMsgListener(SessionImpl session) {
        this._csbSession = session;
        _charSetDecoder = Charset.forName("UTF-8").newDecoder();
    }

    @Override
    public void onMessage(IoSession session, IoBuffer message) {
        // Each get advances the buffer position, so the reads below must match the wire layout
        // exactly.
        byte protocol_version = message.get();
        // On a version mismatch the whole frame is dropped and nothing is stored in
        // _nodeResponses.
        if (protocol_version != CsbClientConstants.CL_ND_PROTOCOL_VERSION) {
            logger.error("Message with wrong protocol version in client MinaMessageListener {}", protocol_version);
            System.out.println("ERROR: Wrong version of Node message. \n" +
                    "Make sure client and Node use compatible CSB versions\n" +
                    "Client CSB version: " + CsbClientConstants.VERSION);
            return;
        }
        byte msg_type = message.get();
        switch (msg_type) {
            case CsbClientConstants.RESP_REGISTER_CLIENT:
                // client register response
                int request_id = message.getInt();
                byte status = message.get();
                NodeResponse nr;
                String failure_reason;
                String client_id;
                String new_address;
                int new_port;
                // FAILURE carries only a reason string; the int field is 0 and the string field is
                // empty.
                if (status == CsbClientConstants.FAILURE) {
                    try {
                        failure_reason = message.getPrefixedString(2, _charSetDecoder);
                        nr = new NodeResponse(status, failure_reason, 0, "");
                    } catch (CharacterCodingException e) {
                        logger.error("Failed to extract failure reason in client register response", e);
                        // Even when decoding fails, a FAILURE response is still stored, so the
                        // requester receives an answer with the exception text as the reason.
                        failure_reason = e.toString();
                        nr = new NodeResponse(status, failure_reason, 0, "");
                    }
                } else {
                    // SUCCESS carries the assigned client id, stored in the string field.
                    if (status == CsbClientConstants.SUCCESS) {
                        try {
                            client_id = message.getPrefixedString(2, _charSetDecoder);
                            nr = new NodeResponse(status, "", 0, client_id);
                        } catch (CharacterCodingException e) {
                            logger.error("Failed to extract client id in client register response", e);
                            // A SUCCESS whose client id cannot be decoded is downgraded to
                            // FAILURE.
                            status = CsbClientConstants.FAILURE;
                            failure_reason = "Failed to extract client id in client register response " + e;
                            nr = new NodeResponse(status, failure_reason, 0, "");
                        }
                    } else {
                        // REDIRECT carries the new node address followed by an int port, stored in
                        // the string field and the int field.
                        if (status == CsbClientConstants.REDIRECT) {
                            try {
                                new_address = message.getPrefixedString(2, _charSetDecoder);
                                new_port = message.getInt();
                                nr = new NodeResponse(status, "", new_port, new_address);
                            } catch (CharacterCodingException e) {
                                logger.error("Redirect - Failed to extract new address in client register response", e);
                                status = CsbClientConstants.FAILURE;
                                failure_reason = "Redirect - Failed to extract new address in client register response " + e;
                                nr = new NodeResponse(status, failure_reason, 0, "");
                            }
                        } else {
                            // An unknown status returns without storing anything for this request
                            // id.
                            logger.error("Bad response status: " + status);
                            return;
                        }
                    }
                }

                // The entry is put before notifyAll, so a woken waiter finds it. notifyAll must
                // run while holding the map's monitor, or it throws IllegalMonitorStateException.
                _csbSession._nodeResponses.put(request_id, nr);
                synchronized (_csbSession._nodeResponses) {
                    _csbSession._nodeResponses.notifyAll();
                }
                break;
            // Create, find and time-delta responses all share the layout parsed by
            // processResponseWithHandle.
            case CsbClientConstants.RESP_CREATE_TOPIC:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.RESP_CREATE_TOPIC_PUB:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.RESP_CREATE_TOPIC_SUB:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.PUSH_MESSAGE_TO_CLIENT:
                // delivered message
                byte channel_type = message.get();
                int channel_handle = message.getInt();
                int msg_len = message.getInt();
                // The length is checked before allocation. For example, msg_len 100 with 40 bytes
                // remaining is rejected, as is any negative value.
                if (msg_len < 0 || msg_len > message.remaining()) {
                    logger.error("Bad message length " + msg_len);
                    return;
                }
                byte[] data = new byte[msg_len];
                // Copies the payload out of the IoBuffer, so the MessageImpl owns its own array
                // starting at offset 0.
                message.get(data);
                String source_client;
                try {
                    source_client = message.getPrefixedString(2, _charSetDecoder);
                } catch (CharacterCodingException e) {
                    logger.error("Failed to extract source client name in received message", e);
                    // A bad name does not drop the message; it is delivered with sender "error".
                    source_client = "error";
                }
                long message_number = message.getLong();
                MessageImpl msg;
                // Any channel type other than TOPIC is treated as a queue. The source node is left
                // null in both cases.
                if (channel_type == CsbClientConstants.TOPIC) {
                    msg = new MessageImpl(CsbClientConstants.TOPIC, CsbClientConstants.TOPIC_STREAM_NUMBER, message_number, data, 0, msg_len, source_client, null);
                }
                else{
                    msg = new MessageImpl(CsbClientConstants.QUEUE, CsbClientConstants.QUEUE_SEQUENCE_NUMBER, message_number, data, 0, msg_len, source_client, null);
                }

                if (channel_type == CsbClientConstants.TOPIC) {
                    _csbSession.receiveTopicMessage(msg, channel_handle);
                } else {
                    _csbSession.receiveQueueMessage(msg, channel_handle);
                }
                break;
            case CsbClientConstants.RESP_CREATE_QUEUE:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.RESP_CREATE_QUEUE_SENDER:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.RESP_CREATE_QUEUE_RECEIVER:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.PUSH_EVENT_TO_CLIENT:
                // delivered event
                channel_type = message.get();
                channel_handle = message.getInt();
                byte event_type = message.get();
                long msg_number = 0;
                if (event_type == CsbClientConstants.EVENT_MESSAGE_ACK) {
                    msg_number = message.getLong();
                }

                // only queue events are handled
                if (channel_type == CsbClientConstants.QUEUE) {
                    _csbSession.receiveQueueEvent(event_type, channel_handle, msg_number);
                }
                break;
            case CsbClientConstants.RESP_FIND_QUEUE:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.RESP_TIME_DELTA:
                processResponseWithHandle(message);
                break;
            case CsbClientConstants.NODE_FREEZE:
                // Freeze and unfreeze frames have no body beyond the type byte.
                _csbSession.frozenNode(true);
                break;
            case CsbClientConstants.NODE_UNFREEZE:
                _csbSession.frozenNode(false);
                break;
            // The rest of an unrecognised frame is ignored.
            default:
                logger.error("Bad message type " + msg_type);
                break;
        }
    }


    /**
     * extracts the node's response from the message and puts it in the sessions'
     * map for consuming by the processing application thread
     *
     * @param message the received message
     */
    private void processResponseWithHandle(IoBuffer message) {
        // Layout: int request id and byte status, then a prefixed reason on FAILURE or an int
        // handle for any other status.
        int request_id = message.getInt();
        byte status = message.get();
        String failure_reason;
        // Stays -1 when the request failed, so callers can tell there is no handle.
        int handle = -1;
        failure_reason = "";
        if (status == CsbClientConstants.FAILURE) {
            try {
                failure_reason = message.getPrefixedString(2, _charSetDecoder);
            } catch (CharacterCodingException e) {
                logger.error("Failed to extract failure reason", e);
                failure_reason = e.toString();
            }
        } else {
            // Every non-FAILURE status, including REDIRECT, is read as carrying an int handle.
            handle = message.getInt();
        }
        // Unlike register responses, the string field here is null rather than empty.
        NodeResponse nr = new NodeResponse(status, failure_reason, handle, null);
        _csbSession._nodeResponses.put(request_id, nr);
        synchronized (_csbSession._nodeResponses) {
            _csbSession._nodeResponses.notifyAll();
        }
    }
}
