package com.ibm.csb.client.impl;

import com.ibm.csb.client.EventType;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.ReliabilityMode;
import com.ibm.csb.client.StreamID;

/**
 * Implements the QueueEvent interface
 * 
 */
public class QueueEventImpl extends QueueEvent {

    /**
     * Creates a new queue event instance. This constructor is for internal use.
     * 
     * @param type
     *            the type
     * @param q
     *            the q
     * @param stream
     *            the stream
     * @param msg_n
     *            the msg_n
     * @param rel
     *            the rel
     */
    QueueEventImpl(EventType type, Queue q, StreamID stream, long msg_n, ReliabilityMode rel) {
        // super(type) must run first. The remaining fields are inherited from QueueEvent and
        // filled in here. The constructor is package-private, so events are built only inside this
        // package.
        super(type);
        queue = q;
        streamID = stream;
        messageNumber = msg_n;
        reliabilityMode = rel;
    }
}
