package com.ibm.csb.client.impl;

import com.ibm.csb.client.Queue;

import java.io.Serializable;

/**
 * Implements the Queue interface
 * 
 */
public class QueueImpl implements Queue, Serializable {
    
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The queue name. */
	private String _queueName;
    
    /** The node handle. */
    private int _nodeHandle;
    
    /** The hash. */
    private int _hash;

    /**
     * Instantiates a new queue impl.
     * 
     * @param queueName
     *            the queue name
     * @param node_handle
     *            the node handle
     */
    public QueueImpl(String queueName, int node_handle) {
        this._queueName = queueName;
        // The hash is cached once. This works because _queueName is never reassigned. A null name
        // throws NullPointerException here.
        this._hash = this._queueName.hashCode();
        this._nodeHandle = node_handle;
    }

    /**
     * Compare to.
     * 
     * @param otherQueue
     *            the other queue
     * @return the int
     */
    
    @Override
	public int compareTo(Queue otherQueue) {
        // Orders by name only, consistent with equals and hashCode. The node handle plays no part.
        return this._queueName.compareTo(otherQueue.getQueueName());
    }

    /**
     * Gets the queue name.
     * 
     * @return the queue name
     */
    
    @Override
	public String getQueueName() {
        return this._queueName;
    }

    /**
     * Hash code.
     * 
     * @return the int
     */
    @Override
	public int hashCode() {
        return this._hash;
    }

    /**
     * Equals.
     * 
     * @param obj
     *            the obj
     * @return true, if successful
     */
    
    @Override
	public boolean equals(Object obj) {
        // Only QueueImpl instances can be equal, even though compareTo accepts any Queue.
        if (!(obj instanceof QueueImpl)) {
            return false;
        }
        QueueImpl otherQueue = (QueueImpl) obj;
        // Fast reject: different hashes imply different names. Equal hashes still need the name
        // check.
        if (this._hash != otherQueue._hash) {
            return false;
        }
        return this._queueName.equals(otherQueue._queueName);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
	public String toString() {
        return this._queueName;
    }

    /**
     * Returns the node specific handle to this queue. This is for internal use
     * only within the client library.
     * 
     * @return the node handle
     */
    int getNodeHandle() {
        return this._nodeHandle;
    }


    /**
     * Replaces the current node handle for this Queue with another, after the
     * session has been redirected to another CSB Node
     * 
     * @param new_handle the new node handle
     */
    void changeHandle(int new_handle) {
		// The handle is not part of equals or hashCode, so changing it after a redirect keeps the
		// queue's identity in hashed collections.
		this._nodeHandle = new_handle;
	}

}
