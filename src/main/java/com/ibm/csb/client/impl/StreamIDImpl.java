package com.ibm.csb.client.impl;

import com.ibm.csb.client.StreamID;

/**
 * Implementation of the StreamID interface
 * 
 */

public class StreamIDImpl implements StreamID {

    /** The id. */
    long _id = -1;

    /**
     * Instantiates a new stream id implementation
     * 
     * @param sid
     *            the sid
     */
    public StreamIDImpl(long sid) {
        // The -1 default is always overwritten here.
        this._id = sid;
    }

	public long getId() {
        return this._id;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
	public String toString() {
        // For example, id 7 gives "streamId: 7".
        return "streamId: " + this._id;
    }
}
