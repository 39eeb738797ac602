package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEventListener;
import com.ibm.csb.client.QueueReceiver;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the QueueReceiver interface
 * 
 */
public class QueueReceiverImpl extends QueueReceiver {

    final Logger logger = LoggerFactory.getLogger(QueueReceiverImpl.class);
    private Queue _queue = null;
    private int _qRecNodeHandle;
    private MessageListener _messageListener;
    private QueueEventListener _eventListener;
    private SessionImpl _session;
    /**
     * Incoming messages and events are buffered here and handed to the listeners one at a time,
     * oldest first.
     */
    private Vector<Message> _messages;
    private Vector<QueueEventImpl> _events;
    private volatile boolean _isOpen = true;
    /**
     * Number of the last message added, or -1 until one arrives. It is volatile so a read from
     * another thread sees the latest value.
     */
    volatile long _lastReceivedMessage = -1;

    /**
     * Instantiates a new queue receiver impl.
     * 
     * @param queue
     *            the queue
     * @param node_handle
     *            the node handle
     * @param event_listener
     *            the event listener
     * @param message_listener
     *            the message listener
     * @param session
     *            the session
     */
    public QueueReceiverImpl(Queue queue, int node_handle, QueueEventListener event_listener, MessageListener message_listener, SessionImpl session) {
        this._queue = queue;
        this._qRecNodeHandle = node_handle;
        this._messageListener = message_listener;
        this._eventListener = event_listener;

        this._session = session;
        this._messages = new Vector<Message>();
        this._events = new Vector<QueueEventImpl>();
    }

    /**
     * Gets the queue.
     * 
     * @return the queue
     */
    @Override
	public Queue getQueue() {
        return this._queue;
    }

    /**
     * Close.
     * 
     * @throws CSBException
     *             the CSB exception
     */
    @Override
	public void close() throws CSBException {
        // Marked closed first so that add and push calls arriving meanwhile are dropped. Buffered
        // messages are discarded, but buffered events are left in place.
        this._isOpen = false;
        logger.info("Closing QueueReceiver for " + this._queue.getQueueName());
        this._session.closeQueueReceiver(this._qRecNodeHandle);
        this._messages.removeAllElements();
    }

    /**
     * Checks if is open.
     * 
     * @return true, if is open
     */
    @Override
	public boolean isOpen() {
        return this._isOpen;
    }

    /**
     * Gets the properties.
     * 
     * @return the properties
     */
    @Override
	public Properties getProperties() {
        return null;
    }

    /**
     * Message listener getter. This is for internal use within the client
     * library.
     * 
     * @return the message listener
     */
    MessageListener getMessageListener() {
        return this._messageListener;
    }

    /**
     * Delete message.
     * 
     * @param message
     *            the message
     * @return true, if successful
     */
    @Override
	public boolean deleteMessage(Message message) {
        // Returns false when the receiver is closed or the message is null, without contacting the
        // session.
        if (!this._isOpen) {
            return false;
        }
        if (message == null) {
            logger.error("Null message in deleteMessage");
            return false;
        }
        return this._session.deleteQueueMessage(this, message);
    }

    /**
     * Getter for the node handle for this queue receiver. This is for internal
     * use within the client library.
     * 
     * @return the node handle
     */
    public int getNodeHandle() {
        return this._qRecNodeHandle;
    }

    /**
     * Checks for events. This is for internal use within the client library.
     * 
     * @return true, if successful
     */
    boolean hasEvents() {
        return !this._events.isEmpty();
    }

    /**
     * Adds a new event to the queue receivers event queue.
     * This is for internal use within the client library.
     * 
     * @param event
     *            the new event
     */
    void addEvent(QueueEventImpl event) {
        if (!this._isOpen) {
            return;
        }
        boolean res = this._events.add(event);
        if (!res) {
            logger.error("failed to add event");
        }
    }

    /**
     * Adds a new message to the queue receivers message queue.
     * This is for internal use within the client library.
     * 
     * @param msg
     *            the msg
     */
    void addMessage(Message msg) {
        // Once closed, messages are dropped and _lastReceivedMessage is not updated.
        if (!this._isOpen) {
            return;
        }
        boolean res = this._messages.add(msg);
        if (!res) {
            logger.error("failed to add message");
        }
        this._lastReceivedMessage = msg.getMessageNumber();
    }

    /**
     * Check if the messages queue is empty. This is for internal use within the
     * client library.
     * 
     * @return true, if successful
     */
    boolean hasMessages() {
        return !this._messages.isEmpty();
    }

    /**
     * This method is used by the client library to notify the application about
     * a new queue message.
     */
    void pushNextMessage() {
        if (!this._isOpen) {
            return;
        }
        // Takes the oldest message. On an empty Vector remove(0) throws
        // ArrayIndexOutOfBoundsException, so call this only after hasMessages returns true.
        Message msg = this._messages.remove(0);
        // The message listener is called without a null check, so this path needs a receiver built
        // with one.
        this._messageListener.onMessage(msg);
    }

    /**
     * This method is used by the client library to notify the application about
     * a new queue event.
     */
    void pushNextEvent() {
        if (!this._isOpen) {
            return;
        }
        // Same precondition as pushNextMessage: call only after hasEvents returns true.
        QueueEventImpl event = this._events.remove(0);
        // With no event listener the event is still removed and simply dropped.
        if (this._eventListener != null) {
            this._eventListener.onEvent(event);
        }
    }

    /**
     * Getter for the event listener associated with this queue receiver. This
     * is for internal use within the client library.
     * 
     * @return the event listener
     */
    QueueEventListener getEventListener() {
        return this._eventListener;
    }

    /**
     * Replaces the current node handle for this QueueReceiver with another,
     * after the session has been redirected to another CSB Node
     * 
     * @param new_handle the new node handle
     */
    void changeHandle(int new_handle) {
        this._qRecNodeHandle = new_handle;
    }

}
