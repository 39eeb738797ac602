package com.ibm.csb.client.impl;

import java.util.TimerTask;

/**
 * Each run calls reconnectToNode on the session.
 */
public class NodeReconnectTask extends TimerTask {

    private SessionImpl _session;

    NodeReconnectTask(SessionImpl sessionImpl) {
        this._session = sessionImpl;
    }

    /**
     * The action to be performed by this timer task.
     */
    public void run() {
        System.out.println("NodeReconnectTask.run: reconnecting...");
        _session.reconnectToNode();
    }
}
