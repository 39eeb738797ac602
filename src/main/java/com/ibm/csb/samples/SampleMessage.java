package com.ibm.csb.samples;

import java.io.Serializable;

/*
 * This is the message payload. It is conveyed by the Message object.
 * It needs to be Serializable since it is serialized into the message
 * and un-serialized on the receiver side so that the application can access it more easily.
 * 
 */


public class SampleMessage implements Serializable {
	public static final long serialVersionUID = 1L;
	private String textField;
	private int intField;
	
	public	SampleMessage() {
		
	}
	public void setText(String text) {
    	textField = text;
    }
    public void setInt(int i) {
    	intField = i;
    }
    
    public String getTextField() {
    	return textField;
    }
    public int  getIntField() {
    	return intField;
    }
}
