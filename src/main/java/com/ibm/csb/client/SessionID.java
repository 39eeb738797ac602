package com.ibm.csb.client;

/**
 * Globally unique ID of the session
 */

public interface SessionID {

	/**
	 * Checks if <code>other</code> is equal to <code>this</code>
	 * 
	 * @param other
	 *            another session ID to compare with to
	 * @return <code>true</code> if two SessionID objects are referring to the
	 *         same actual session (logically equal)
	 */

	@Override
	public boolean equals(Object other);

	/**
	 * Calculates hash code for this SessionID object
	 * 
	 * @return hash code
	 */

	@Override
	public int hashCode();
}
