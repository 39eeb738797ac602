package com.ibm.csb.client.impl;

/**
 * Information received from the CSB Node in response to a client request
 * 
 */
public class NodeResponse {

    /**
     * Fields are set only in the constructor. Register replies put the client id or redirect
     * address in _stringField and the redirect port in _intField. Handle replies put the handle in
     * _intField and leave _stringField null.
     */
    protected byte _status;
    protected int _intField;
    protected String _failureReason;
    protected String _stringField;

    /**
     * Main constructor
     * @param status 0: failed, 1: success, 2: redirect
     * @param f_reason the failure reason, if any
     * @param i_field integer field with resource handle
     * @param s_field String field with client id or new node address
     */
    public NodeResponse(byte status, String f_reason, int i_field, String s_field) {
        _status = status;
        _intField = i_field;
        _failureReason = f_reason;
        _stringField = s_field;
    }

    public byte getStatus() {
        return _status;
    }

    public String getFailureReason() {
        return _failureReason;
    }

    public int getIntField() {
        return _intField;
    }

    public String getStringField() {
        return _stringField;
    }
}
