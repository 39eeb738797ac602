/*
 * Checked exception that the CSB client API throws to report failures; each constructor passes its
 * message and cause straight to Exception.
 */
package com.ibm.csb.client;

/**
 * Indicates abnormal condition
 */

public class CSBException extends Exception {

	private static final long serialVersionUID = -1407701988732759866L;

	public CSBException() {

	}

	public CSBException(String message) {
		super(message);
	}

	public CSBException(Throwable cause) {
		super(cause);
	}

	public CSBException(String message, Throwable cause) {
		super(message, cause);
	}

}
