package com.ibm.csb.client;

/**
 * Interface for the message that client exchanges with CSB
 */

public interface Message {

	/**
	 * Sets the buffer for messages to be sent via CSB
	 * 
	 * @param buffer
	 *            Buffer containing message
	 */
	public void setBuffer(byte[] buffer);

	/**
	 * Sets the buffer, offset and length for messages to be sent via CSB
	 * 
	 * @param buffer
	 *            Buffer containing message
	 * @param offset
	 *            Offset within the buffer
	 * @param length
	 *            Length of the message within the buffer
	 */
	public void setBuffer(byte[] buffer, int offset, int length);

	/**
	 * Returns reference to the buffer
	 * 
	 * @return buffer
	 */
	public byte[] getBuffer();

	/**
	 * Return offset of the message data in the buffer
	 * 
	 * @return offset
	 */
	public int getOffset();

	/**
	 * Return length of the message data in the buffer
	 * 
	 * @return length
	 */
	public int getLength();

	/**
	 * Returns sender ID of a message received from a CSB
	 * 
	 * @return sender ID
	 */
	public StreamID getStreamID();

	/**
	 * Returns sender name of a message received from a CSB
	 * 
	 * @return sender name
	 */
	public String getSenderName();

	/**
	 * Returns the sequence number of a message received from a CSB
	 * 
	 * @return message number
	 */
	public long getMessageNumber();
}
