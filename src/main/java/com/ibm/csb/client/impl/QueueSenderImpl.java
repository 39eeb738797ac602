package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEventListener;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.StreamID;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the QueueSender interface
 * 
 */
public class QueueSenderImpl implements QueueSender {

    final Logger logger = LoggerFactory.getLogger(QueueSenderImpl.class);
    private Queue _queue = null;
    private StreamID _id = null;
    private SessionImpl _session = null;
    private int _qSendNodeHandle;
    /**
     * Per-sender message numbers, starting at 0. They are read and incremented only under
     * msgNumberMutex.
     */
    private long msgNumber = 0;
    private QueueEventListener _eventListener;
    private Object msgNumberMutex = new Object();
    private Vector<QueueEventImpl> _events;
    private volatile boolean _isOpen = true;

    /**
     * Instantiates a new queue sender impl.
     * 
     * @param queue
     *            the queue
     * @param el
     *            the el
     * @param node_handle
     *            the node handle
     * @param session
     *            the session
     */
    public QueueSenderImpl(Queue queue, QueueEventListener el, int node_handle, SessionImpl session) {
        this._queue = queue;
        // The stream id is built from the initial handle. changeHandle later updates only
        // _qSendNodeHandle.
        this._id = new StreamIDImpl(node_handle);
        this._session = session;
        this._qSendNodeHandle = node_handle;
        this._eventListener = el;
        this._events = new Vector<QueueEventImpl>();
    }

    /**
     * Close.
     * 
     * @throws CSBException
     *             the CSB exception
     */
    @Override
	public void close() throws CSBException {
        // Marked closed before the session is told, so concurrent sends fail fast with
        // CSBException.
        this._isOpen = false;
        logger.info("Closing QueueSender for " + this._queue.getQueueName());
        this._session.closeQueueSender(this._qSendNodeHandle);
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
     * Send.
     * 
     * @param message
     *            the message
     * @return the long
     * @throws CSBException
     *             the CSB exception
     */
    @Override
	public long send(Message message) throws CSBException {
        // Uses a default expiration time of 30000.
        return send(message, CsbClientConstants.defaultQMessageExpTimeMillis);
    }

    /**
     * Sends a message to the queue with the provided expiration time. This
     * method does not return the message id, only the message number within
     * this sender.
     * 
     * @param message
     *            the message
     * @param exp_time
     *            the message expiration time
     * @return the long
     * @throws CSBException
     *             the CSB exception
     */
    @Override
	public long send(Message message, long exp_time) throws CSBException {

        if (!this._isOpen) {
            throw new CSBException("Sending message on closed QueueSender");
        }
        if (message == null) {
            throw new CSBException("Null message");
        }
        // Expiration times below 200 are rejected.
        if (exp_time < 200L) {
            throw new CSBException("Bad exp time " + exp_time);
        }
        long msg_num;
        // Taking and incrementing under the mutex keeps numbers unique per sender across
        // concurrent sends. A number is used up even if a later step throws.
        synchronized (this.msgNumberMutex) {
            msg_num = this.msgNumber;
            this.msgNumber += 1;
        }
        // Only MessageImpl is accepted. Any other Message type throws ClassCastException.
        MessageImpl mi = (MessageImpl) message;
        mi.setMessageNumber(msg_num, CsbClientConstants.QSENDER_SEQUENCE_NUMBER);
        this._session.sendMessage(message, msg_num, this._qSendNodeHandle, this._queue.getQueueName(), exp_time);
        return msg_num;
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

        if (!this._isOpen) {
            return false;
        }

        // Unlike QueueReceiverImpl.deleteMessage, a null message is passed on to the session.
        return this._session.deleteQueueMessage(this, message);
    }

    /**
     * Gets the stream id.
     * 
     * @return the stream id
     */
    @Override
	public StreamID getStreamID() {
        return this._id;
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
     * Node handle getter. This is for internal use within the client library.
     * 
     * @return the int
     */
    int getNodeHandle() {
        return this._qSendNodeHandle;
    }

    /**
     * Queue getter. This is for internal use within the client library.
     * 
     * @return the queue
     */
    Queue getQueue() {
        return this._queue;
    }

    /**
     * Adds a new event to the queue senders event queue.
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
     * Checks for events. This is for internal use within the client library.
     * 
     * @return true, if successful
     */
    boolean hasEvents() {
        return !this._events.isEmpty();
    }

    /**
     * Pushes the next event to the event listener. This is for internal use
     * within the client library.
     */
    void pushNextEvent() {
        if (!this._isOpen) {
            return;
        }
        // Call only after hasEvents returns true. The event listener is called without a null
        // check.
        QueueEventImpl event = this._events.remove(0);
        this._eventListener.onEvent(event);
    }

    /**
     * Getter for the event listener. This is for internal use within the client
     * library.
     * 
     * @return the event listener
     */
    QueueEventListener getEventListener() {
        return this._eventListener;
    }


    /**
     * Replaces the current node handle for this QueueSender with another,
     * after the session has been redirected to another CSB Node
     * 
     * @param new_handle the new node handle
     */
    void changeHandle(int new_handle) {
        this._qSendNodeHandle = new_handle;
    }
}
