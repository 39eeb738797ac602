package com.ibm.csb.samples;

import java.io.Serializable;

public class SampleResponseObject implements Serializable {

	public static final long serialVersionUID = 1L;

	// It is up to the client application to define the Response object content and structure

	private int _value;

	// Example on how to define some useful constants to deal with the response object.
	public static final byte OK = 0;
	public static final byte BAD_REQUEST = 1;
	public static final byte FAILED_TO_CREATE_ADVICE = 2;

	public SampleResponseObject(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}
}
