package com.ibm.csb.client.impl;

import com.ibm.csb.client.SessionID;

/**
 * an identifier of a session
 * 
 */
public class SessionIDImpl implements SessionID {

    /** The client id. */
    private String _clientId;

    /**
     * Instantiates a new session id impl.
     * 
     * @param client_id
     *            the client id
     */
    public SessionIDImpl(String client_id) {
        // Identity is the client id alone. A null id makes hashCode and equals throw
        // NullPointerException.
        this._clientId = client_id;
    }

    /**
     * Hash code.
     * 
     * @return the int
     */
    @Override
	public int hashCode() {
        return this._clientId.hashCode();
    }

    /**
     * Equals.
     * 
     * @param obj
     *            the obj
     * @return true, if successful
     */
    @Override
	public boolean equals(Object obj) {
        // Equal only to another SessionIDImpl with the same client id.
        if (!(obj instanceof SessionIDImpl)) {
            return false;
        }
        SessionIDImpl otherSession = (SessionIDImpl) obj;
        return this._clientId.equals(otherSession._clientId);
    }
}
