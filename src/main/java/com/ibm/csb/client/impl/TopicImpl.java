package com.ibm.csb.client.impl;

import com.ibm.csb.client.Topic;

import java.io.Serializable;

/**
 * Implements the Topic interface
 *  
 */
public class TopicImpl implements Topic, Serializable {

    private static final long serialVersionUID = 1L;
    
    /** The topic name. */
    private String _topicName;

    /** The node handle for this topic. This is for internal use within the client library. */
    public int _nodeHandle;
    
    /** The hash. */
    public int _hash;

    /**
     * Instantiates a new topic implementation
     * 
     * @param topicName
     *            the topic name
     * @param node_handle
     *            the node handle
     */
    public TopicImpl(String topicName, int node_handle) {
        this._topicName = topicName;
        // The hash is cached once. This works because _topicName is never reassigned. A null name
        // throws NullPointerException here.
        this._hash = this._topicName.hashCode();
        this._nodeHandle = node_handle;
    }

    /**
     * Compare to.
     * 
     * @param otherTopic
     *            the other topic
     * @return the int
     */
    @Override
	public int compareTo(Topic otherTopic) {
        // Orders by name only, consistent with equals and hashCode. The node handle plays no part.
        return this._topicName.compareTo(otherTopic.getTopicName());
    }

    /**
     * Gets the topic name.
     * 
     * @return the topic name
     */
    @Override
	public String getTopicName() {
        return this._topicName;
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
        // Only TopicImpl instances can be equal, even though compareTo accepts any Topic.
        if (!(obj instanceof TopicImpl)) {
            return false;
        }
        TopicImpl otherTopic = (TopicImpl) obj;
        // Fast reject: different hashes imply different names. Equal hashes still need the name
        // check.
        if (this._hash != otherTopic._hash) {
            return false;
        }
        return this._topicName.equals(otherTopic._topicName);
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
	public String toString() {
        return this._topicName;
    }

    /**
     * Get the internal node specific handle to this topic. This is for internal
     * use within the client library.
     * 
     * @return the node handle
     */
    protected int getNodeHandle() {

        return this._nodeHandle;
    }

    /**
     * Replaces the current node handle for this Topic with another, after the
     * session has been redirected to another CSB Node
     * 
     * @param new_handle the new node handle
     */
    void changeHandle(int new_handle) {
        // The handle is not part of equals or hashCode, so changing it after a redirect keeps the
        // topic's identity in hashed collections.
        this._nodeHandle = new_handle;
    }

}
