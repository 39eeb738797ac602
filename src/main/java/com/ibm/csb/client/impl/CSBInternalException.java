package com.ibm.csb.client.impl;

/**
 * CSBInternalException contains exceptions inside client, which are also thrown
 * outside (of a CSB client).
 */
public class CSBInternalException extends Exception {
	/**
	 * Internal exception; createSession wraps it in CSBException before it reaches the caller.
	 */
	static final long serialVersionUID = 1L;

	public CSBInternalException() {
		super();
	}

	public CSBInternalException(String message) {
		super(message);
	}

	public CSBInternalException(Throwable cause) {
		super(cause);
	}

	public CSBInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}
