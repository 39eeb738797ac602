package com.ibm.csb.client.impl;

import com.ibm.csb.client.EventType;
import com.ibm.csb.client.PubSubEvent;
import com.ibm.csb.client.ReliabilityMode;
import com.ibm.csb.client.StreamID;
import com.ibm.csb.client.Topic;

/**
 * The class to be notified for pub/sub related events for a 
 * specific topic 
 * 
 */
public class PubSubEventImpl extends PubSubEvent {

    /**
     * Instantiates a new pub sub event.
     * 
     * @param type
     *            the type
     * @param t
     *            the t
     * @param stream
     *            the stream
     * @param msg_n
     *            the msg_n
     * @param rel
     *            the rel
     */
    PubSubEventImpl(EventType type, Topic t, StreamID stream, long msg_n, ReliabilityMode rel) {
        // super(type) must run first. The remaining fields are inherited from PubSubEvent and
        // filled in here. The constructor is package-private, so events are built only inside this
        // package.
        super(type);
        topic = t;
        streamID = stream;
        messageNumber = msg_n;
        reliabilityMode = rel;
    }
}
