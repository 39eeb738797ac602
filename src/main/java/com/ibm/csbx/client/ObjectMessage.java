package com.ibm.csbx.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.impl.MessageImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class provides convenience methods
 * to form Java Object serialized [streamed] CSB
 * messages.
 */
public class ObjectMessage {
	/**
	 * Constructor
	 */
	public ObjectMessage() {
	}

	/**
	 * Create Message from Java Serializable Object.
	 * 
	 * @param object the Java Serializable Object
	 * @return the Message
	 * @throws CSBException
	 */
	public static Message createObjectMessage(Serializable object) throws CSBException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
		    oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
		} catch (IOException e) {
			throw new CSBException(e);
		}
	    return new MessageImpl(bos.toByteArray());
	}

	/**
	 * Gets the Java Object from a Message.
	 * @param message
	 * @return Object
	 * @throws CSBException
	 */
	public static Object getObject(Message message) throws CSBException {
		ByteArrayInputStream bis = new ByteArrayInputStream(message.getBuffer(),message.getOffset(),message.getLength());
		ObjectInputStream ois = null;
		Object obj = null;
		try {
			ois = new FilteredObjectInputStream(bis);
		} catch (IOException e) {
			throw new CSBException(e);
		}
		try {
			obj = ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new CSBException(e);
		} catch (IOException e) {
			throw new CSBException(e);
		}
		return obj;
	}

}
