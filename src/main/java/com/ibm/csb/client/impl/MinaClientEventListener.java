/*
 * Watches transport session events and reports a closed connection to the owning session as a lost
 * node connection. Closes caused by the session shutting down or by a redirect are ignored.
 */
package com.ibm.csb.client.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import alleTia.EventType;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;

public class MinaClientEventListener implements SessionEventListener {


    public static final Logger logger = LoggerFactory.getLogger(MinaClientEventListener.class);

    private SessionImpl csbSession;

    MinaClientEventListener(SessionImpl csb_session) {
        csbSession = csb_session;
    }


    public void onEvent(SessionEvent sessionEvent) {
        if (sessionEvent.getType() == EventType.SESSION_CLOSED) {
            // A close we started ourselves needs no recovery.
            if (csbSession.isClosing()) {
                return;
            }
            // The flag is consumed here, so only the one close caused by the redirect is skipped;
            // a later close is reported.
            if (csbSession._beingRedirected) { // we are being redirected
                csbSession._beingRedirected = false;
                return;
            }
            logger.error("Closed Mina session to CSB Node");
            csbSession.lostNodeConnection();

        }
    }
}
