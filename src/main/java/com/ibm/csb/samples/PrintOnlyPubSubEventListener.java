/*
 * Publisher event listener that prints each event it receives, prefixed with the identifier given
 * at construction.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.PubSubEvent;
import com.ibm.csb.client.PubSubEventListener;

/**
 * Implements a sample PubSubEventListener.
 */
public class PrintOnlyPubSubEventListener implements PubSubEventListener {

    private final String _id;

    public PrintOnlyPubSubEventListener(String id) {
        _id = id;
    }

    public void onEvent(PubSubEvent event) {
        System.out.println(_id + " event = " + event);
    }
}
