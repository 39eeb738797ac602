/*
 * Publishes messages to one topic through a SessionImpl, which knows this stream by an int node
 * handle, and buffers pub/sub events for the stream until they are handed to the event listener
 * one at a time. Callers add events with addEvent and drain them by checking hasEvents before each
 * pushNextEvent. close clears the volatile open flag before telling the session; after that,
 * publish throws and both addEvent and pushNextEvent do nothing. changeHandle swaps the handle
 * that later publish and close calls use.
 */
package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.PubSubEventListener;
import com.ibm.csb.client.StreamID;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;

import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicPublisherImpl implements TopicPublisher
{
	final Logger logger                  = LoggerFactory.getLogger(TopicPublisherImpl.class);

    // Defaults
	private Topic _topic = null;
	private StreamID _id = null;
	private SessionImpl _session = null;
	private int _tPubNodeHandle;

    // state
    private volatile boolean _isOpen = true;
    
    // listeners
    private PubSubEventListener _eventListener;
    
    // event queue
    private Vector<PubSubEventImpl> _events;
    
    public TopicPublisherImpl(Topic topic_, int node_handle_, PubSubEventListener event_listener_, SessionImpl session_)
    {
        _topic = topic_;

        // Built once from the constructor's handle and not updated by changeHandle, so the
        // StreamID keeps the first handle.
        _id = new StreamIDImpl(node_handle_);

        _session = session_;
        _tPubNodeHandle = node_handle_;
        
        _eventListener = event_listener_;
        _events = new Vector<PubSubEventImpl>();
    }
    
    @Override
    public void close() throws CSBException
    {
    	// Cleared before the session call, so the publisher already counts as closed even if
    	// closeTopicPublisher throws.
    	_isOpen = false;
        logger.info("Closing TopicPublisher for " + _topic.getTopicName());
        _session.closeTopicPublisher(_tPubNodeHandle);
    }
    
    @Override
    public boolean isOpen()
    {
        return _isOpen;
    }

    @Override
    public long publish(Message message_) throws CSBException
    {
    	if (!_isOpen)
    	{
    		throw new CSBException("Publishing message on closed TopicPublisher");
    	}
        if (message_ != null)
        {
            _session.publishMessage(message_, _tPubNodeHandle, this._topic.getTopicName());  
        }
        else
        {
            throw new CSBException("Null message");
        }
        // A successful publish returns 0 in every case.
        return 0;
    }

    @Override
    public StreamID getStreamID()
    {
        return _id;
    }

    @Override
    public Properties getProperties()
    {
        return null;
    }
    
    int getNodeHandle()
    {
    	return _tPubNodeHandle;
    }
    
    void addEvent(PubSubEventImpl event_)
    {
    	if (!_isOpen)
    	{
    		return;   // discard event
    	}
        boolean res = _events.add(event_);
        if (!res)
        {
        	logger.error("failed to add event");
        }
    }
    
    boolean hasEvents()
    {
        return !_events.isEmpty();
    }
    
    /**
     * Callers must check hasEvents() first, because Vector.remove(0) on an empty queue throws
     * ArrayIndexOutOfBoundsException. Events still queued at close stay in the Vector but are no
     * longer delivered.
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
    
    Topic getTopic()
    {
    	return _topic;
    }
    
    PubSubEventListener getEventListener()
    {
    	return _eventListener;
    }

	void changeHandle(int new_handle_)
	{
		_tPubNodeHandle = new_handle_;
	}
}
