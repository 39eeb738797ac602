package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.PubSubEventListener;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicSubscriber;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribing end of one topic stream. It keeps two separate queues, one for messages and one for
 * pub/sub events, and each is drained by its own push method.
 */
public class TopicSubscriberImpl implements TopicSubscriber
{
	final Logger logger                	= LoggerFactory.getLogger(TopicSubscriberImpl.class);
    // subscribed topic
    private Topic                       _topic = null;

    // Subscriber handle on the local node
    private int                         _nodeHandle;

    // MessageListener will be invoked when receiving a message
    private MessageListener             _messageListener = null;
    
    // queue for received messages waiting to be processed by the listener
    private Vector<Message>             _messages = null;

    // local session
    private SessionImpl                 _session;

    // state
    private volatile boolean                   _isOpen = true;

    // event listener for pub/sub events. Can be non null even if the TopicStream is not open.
    private PubSubEventListener         _eventListener;
    
    // event queue
    private Vector<PubSubEventImpl> _events;
    
    // Constructor
    public TopicSubscriberImpl(Topic topic_, int node_handle_, PubSubEventListener event_listener_, MessageListener message_listener_, SessionImpl session_)
    {
        _topic = topic_;

        _nodeHandle = node_handle_;

        _messageListener = message_listener_;

        _messages = new Vector<Message>();

        _session = session_;
        
        _eventListener = event_listener_;
        
        _events = new Vector<PubSubEventImpl>();
    }

    @Override
    public Topic getTopic()
    {
        return _topic;
    }
    
    @Override
    public void close() throws CSBException
    {
    	// The flag is cleared first so addMessage discards anything arriving during close. The
    	// message queue is emptied only after the session call, so messages still queued are
    	// dropped rather than delivered. Queued events stay but are never pushed, because
    	// pushNextEvent returns while closed.
    	_isOpen = false;
        logger.info("Closing TopicSubscriber for " + _topic.getTopicName());
        _session.closeTopicSubscriber(_nodeHandle);
        _messages.removeAllElements();  // clear the message queue
    }

    @Override
    public boolean isOpen()
    {
        return _isOpen;
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }
    
    /////////////////////////
    // Messages
    /////////////////////////
    MessageListener getMessageListener()
    {
    	return _messageListener;
    }
    
    /**
     * Messages for a closed subscriber are silently dropped.
     */
    void addMessage(Message msg)
    {
    	if (!_isOpen)
    	{
    		return;  // discard message
    	}
        boolean res = _messages.add(msg);
        if (!res)
        	logger.error("failed to add message");
    }
    
    public boolean hasMessages()
    {
        return !_messages.isEmpty();
    }
    
    /**
     * Requires hasMessages() to be true, since remove(0) throws on an empty queue. It also needs a
     * non-null message listener, because none is checked here.
     */
    void pushNextMessage()
    {
    	if (!_isOpen)
    	{
    		return;     // odd situation
    	}
        // Remove next message from message queue and pass it on to the message listener
        Message msg = _messages.remove(0);
        _messageListener.onMessage(msg);
    }

    /////////////
    // Events
    /////////////
    void addEvent(PubSubEventImpl event_)
    {
    	if (!_isOpen)
    	{
    		return;   // discard event
    	}
        boolean res = _events.add(event_);
        if (!res)
        	logger.error("failed to add event");
    }
    
    boolean hasEvents()
    {
        return !_events.isEmpty();
    }
    
    /**
     * Requires hasEvents() to be true. The event is removed even when no listener is set, so it is
     * lost.
     */
    void pushNextEvent()
    {
    	if (!_isOpen)
    	{
    		return;    // odd situation
    	}
        // Remove next event from event queue and pass it on to the event listener
        PubSubEventImpl event = _events.remove(0);
        if (_eventListener != null)
        	_eventListener.onEvent(event);
        // if no event listener is set for this stream, the event is consumed and no longer exists
    }
    
    int getNodeHandle()
    {
    	return _nodeHandle;
    }
    
	/**
	 * Later close calls use the new handle.
	 */
	void changeHandle(int new_handle_)
	{
		_nodeHandle = new_handle_;
	}

	PubSubEventListener getEventListener()
	{
		return _eventListener;
	}

}
