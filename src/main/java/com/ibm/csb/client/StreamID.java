package com.ibm.csb.client;

/**
 * Globally unique ID of the stream (publisher/subscriber or queue/receiver)
 */

public interface StreamID {

	/**
	 * Checks if <code>stream_id</code> is equal to <code>this</code>
	 * 
	 * @param stream_id
	 *            another stream ID to compare with to
	 * @return <code>true</code> if two StreamID objects are referring to the
	 *         same actual stream (logically equal)
	 */

	@Override
	public boolean equals(Object stream_id);

	/**
	 * Calculates hash code for this StreamID object
	 * 
	 * @return hash code
	 */

	@Override
	public int hashCode();
}
