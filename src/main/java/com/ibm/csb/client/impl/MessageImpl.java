/*
 * Wraps a message payload as a buffer, offset and length view over a byte array, plus metadata
 * filled on receipt: sender client, source node, a message number and a byte telling which
 * numbering that number belongs to. The receive path builds instances through the eight-argument
 * constructor. Senders attach their per-sender sequence number with setMessageNumber before
 * handing the message to the session.
 */
package com.ibm.csb.client.impl;

import com.ibm.csb.client.Message;
import com.ibm.csb.client.StreamID;

public class MessageImpl implements Message {

    /**
     * Stored by reference. The payload is only the range myOffset to myOffset + myLength - 1, not
     * the whole array.
     */
    private byte[] myBuffer;
    private int myOffset;
    private int myLength;
    private String sourceClient;  // none empty only when the message is received
    private String sourceNode;  // none empty only when the message is received
    private long messageNumber;
   private byte messageNumberType;

    public MessageImpl() {

    }

    /**
     * Reads data.length, so a null array throws NullPointerException; the view covers the full
     * array from index 0.
     */
    public MessageImpl(byte[] data) {
        this.myBuffer = data;
        this.myOffset = 0;
        this.myLength = data.length;
    }

    /**
     * Offset and length are stored unchecked; the caller must keep off + len within data.length.
     */
    public MessageImpl(byte[] data, int off, int len) {
        this.myBuffer = data;
        this.myOffset = off;
        this.myLength = len;
    }

    /**
     * Called when a message arrives; msg_n_type records whether msg_number is a topic stream
     * number or a queue sequence number.
     */
    public MessageImpl(byte msg_type, byte msg_n_type, long msg_number, byte[] data, int off, int len, String src_client, String src_node) {
        sourceClient = src_client;
        sourceNode = src_node;
        this.myBuffer = data;
        this.myOffset = off;
        this.myLength = len;
        this.messageNumber = msg_number;
        messageNumberType = msg_n_type;
    }


    public String getSenderName() {
        return sourceClient;
    }

    public String sourceNodeId() {
        return sourceNode;
    }

    public long getMessageNumber() {
        return messageNumber;
    }

    /**
     * Resets the offset to 0 and the length to the full array, discarding any earlier sub-range.
     */
    public void setBuffer(byte[] buffer) {
       this.myBuffer = buffer;
       myOffset = 0;
       this.myLength = buffer.length;
    }

    public void setBuffer(byte[] buffer, int offset, int length) {
       this.myBuffer = buffer;
       this.myOffset = offset;
       this.myLength = length;
    }

    public byte[] getBuffer() {
        return myBuffer;
    }

    public int getOffset() {
        return myOffset;
    }

    public int getLength() {
        return myLength;
    }

    public StreamID getStreamID() {
        // not implemented
        return null;
    }


     void setSourceClient(String clientId) {
        sourceClient = clientId;
    }


     public void setSourceNode(String node) {
       sourceNode =  node;
    }

     /**
      * Number and type are written together so getNumberType always names the numbering of
      * getMessageNumber.
      */
     public void setMessageNumber(long number, byte type) {
        this.messageNumber = number;
        this.messageNumberType = type; 
    }
    
    /**
     * Stays 0 until a constructor or setMessageNumber assigns it.
     */
    public byte getNumberType(){
        return messageNumberType;
    }
}
