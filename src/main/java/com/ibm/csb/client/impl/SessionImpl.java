/*
 * Keeps one client session with a broker node over a MINA TCP connection. It registers the client,
 * then creates topics, queues, publishers, subscribers, senders and receivers. Each of these is a
 * request frame built in the shared byte stream under a lock on dataOutStream, after which the
 * caller blocks until a response appears in _nodeResponses under its request id. Incoming messages
 * and events are routed by handle to the endpoint objects in the handle tables, and the announcer
 * thread is woken to deliver them. After a lost connection, a timer retries every ten seconds,
 * re-registers the same client id and re-creates every endpoint under new handles.
 */
package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.EventType;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.PubSubEventListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEventListener;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.SessionID;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;
import com.ibm.csb.client.TopicSubscriber;

import compose.csb.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import simpleMinaClient.TcpClient;

public class SessionImpl implements Session {

	/**
	 * io_logger is a separate named logger used only for per-message trace lines in publish, send
	 * and receive, so message-level I/O logging can be switched on without the session's general
	 * logging.
	 */
	final Logger logger = LoggerFactory.getLogger(SessionImpl.class);
    final Logger io_logger = LoggerFactory.getLogger("com.ibm.csb.logMessageIO");
	
    /**
     * The TCP client and the MINA session it returned. connectToNode replaces both on every
     * connect and every redirect, and every outgoing frame in this class is sent through this
     * pair.
     */
    private TcpClient _tcpClient;
    private String _clientId;
    private IoSession _nodeMinaSession;
    /**
     * _nodeAddress is the node currently in use. On a redirect, connectToNode first copies it into
     * _coordAddr and then points it at the redirect target.
     */
    private InetSocketAddress _nodeAddress;
    private InetSocketAddress _coordAddr; /* previous node address if being redirected */
    private MessageAnnouncerThread _announceThread;
    /**
     * Stays null until the first lost connection. initiateNodeMigration creates it, and
     * reconnectToNode reuses it to reschedule retries, so close checks it for null before
     * cancelling.
     */
    private Timer _migrationTimer;
    /**
     * Responses keyed by request id. waitForNodeResponse polls this table, waits on its monitor,
     * and removes each entry it takes, so a response is consumed only once.
     */
    Hashtable<Integer,NodeResponse> _nodeResponses;
    /**
     * Endpoint tables keyed by node handle, used to route incoming messages, acks and close calls.
     * Topic subscribers and queue receivers use their request id as handle. Publishers, senders,
     * topics and queues are filed under the handle the node returned.
     */
    Hashtable<Integer,TopicSubscriberImpl> _topicSubscribers;
    Hashtable<Integer,TopicPublisherImpl> _topicPublishers;
    Hashtable<Integer,QueueReceiverImpl> _queueReceivers;
    Hashtable<Integer,QueueSenderImpl> _queueSenders;
    Hashtable<Integer,QueueImpl> _queues;
    Hashtable<Integer,TopicImpl> _topics;
    boolean _beingRedirected = false; /* is client being redirected to another node */
    /**
     * Built once from the client id in the constructor and returned by getSessionID. A reconnect
     * re-registers the same client id, so it is not rebuilt.
     */
    private SessionIDImpl _serverSessionId = null;

    /**
     * _requestId is the next id to hand out. It starts at 0 and is read and incremented only under
     * _requestIdMutex in getNewRequestId, so concurrent requests never share an id.
     */
    private Object _requestIdMutex;
    private int _requestId;
    /**
     * Each mutex covers the duplicate-name check, the table insert and the whole wait for the
     * node's reply in subscriber and receiver creation, so two creations of the same kind run one
     * at a time.
     */
    private Object _createTopicSubscriberMutex;
    private Object _createQueueReceiverMutex;

    /**
     * One reusable serialisation buffer for all request frames. Each writer resets it, writes and
     * copies the bytes out with toByteArray while holding the lock on dataOutStream, so frames
     * from different threads never interleave.
     */
    private ByteArrayOutputStream baoStream;
    private DataOutputStream dataOutStream;
    
    /**
     * Cache for getTimeDelta. Because lastDeltaTime starts at 0, the first call always finds more
     * than a minute elapsed and queries the node.
     */
    private long lastDeltaTime = 0;
    private int lastDelta = 0;

      
    /* close methods mark that we are closing (from application) */
    /* checking the flag is used in order not to send unnecessary close messages to the node */
    private volatile boolean _closing = false;
    /**
     * _haveNodeConnection is set after a successful registration and cleared in
     * lostNodeConnection. _frozenNode follows frozenNode(). Most public operations refuse to run
     * while either flag blocks them.
     */
    private volatile boolean _haveNodeConnection = false;
    private volatile boolean _frozenNode = false;
    /**
     * Statistics read by the getters at the end. numSentMessages is an AtomicInteger incremented
     * by publishMessage and sendMessage. numRecMessages counts only messages that reached a known
     * handle.
     */
    private volatile int numRecMessages=0;
    private final AtomicInteger numSentMessages = new AtomicInteger();
	/**
	 * The ClientMonitor registered under a fixed object name. Each new session unregisters any
	 * existing bean with that name and registers its own.
	 */
	private ClientMonitor mBean;
    
    /**
     * Static list of live sessions. The constructor adds a session only as its last step, and
     * close removes it first.
     */
    static final Vector<SessionImpl> _all_sessions = new Vector<SessionImpl>();

    
    /**
     * Connects and registers as a new client, takes the client id the node returns, starts the
     * announcer thread, then registers the JMX monitor. Any connection or registration failure
     * closes the TCP client and throws before the session is added to _all_sessions.
     */
    SessionImpl(InetSocketAddress serverAddress) throws CSBInternalException {
    	
        // Mutexes, tables and the stream are created before connectToNode because registration
        // already uses getNewRequestId, _nodeResponses and the shared stream.
        _requestIdMutex = new Object();
        _requestId = 0;
        _createTopicSubscriberMutex = new Object();
        _createQueueReceiverMutex = new Object();

        _nodeResponses = new Hashtable<Integer,NodeResponse>();
        _topicSubscribers = new Hashtable<Integer,TopicSubscriberImpl>();
        _topicPublishers = new Hashtable<Integer,TopicPublisherImpl>();
        _queueReceivers = new Hashtable<Integer,QueueReceiverImpl>();
        _queueSenders = new Hashtable<Integer,QueueSenderImpl>();
        _queues = new Hashtable<Integer,QueueImpl>();
        _topics = new Hashtable<Integer,TopicImpl>();
        
        baoStream = new ByteArrayOutputStream();
        dataOutStream = new DataOutputStream(baoStream);
        
        NodeResponse response;
        try {
            // new_client true sends a fresh registration. reconnect false keeps connection
            // failures logged and printed.
            response = connectToNode(serverAddress, true, false);
        } catch (CSBInternalException e) {
            // connectToNode assigns _tcpClient before anything in it can throw
            // CSBInternalException, so the client exists here and its socket is released before
            // the error propagates.
            _tcpClient.close();
            throw e;
        }
        _haveNodeConnection = true;
        _beingRedirected = false;
        // The client id comes back as the response's string field. registerExistingClient sends it
        // again after a reconnect so the node can recognise this client.
        _clientId = response.getStringField();
        System.out.println("ClientID: "+_clientId);
        logger.info("Successfully registered with CSB Node. Client ID: " + _clientId);
        _serverSessionId = new SessionIDImpl(_clientId);

        // The announcer starts only after registration succeeds. The receive methods call its
        // wakeUp so that queued messages and events are handed to listeners on that thread.
        _announceThread = new MessageAnnouncerThread(this);
        _announceThread.start();
        
        //register the client JMX monitor
    	logger.info("Activating Client JMX Monitor");
    	// JMX registration problems are only logged. A malformed name leaves name null and skips
    	// registration entirely, and the session still works without a monitor.
    	MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    		ObjectName name=null;
			try {
				name = new ObjectName("com.ibm.csb.client.impl:type=ClientMonitor");
			} catch (MalformedObjectNameException e) {
				logger.error("Failed to create Client JMX Monitor",e);
			}
			// Unregister the bean if already exists
			
			if(name!=null){
				// Locking on ClientMonitor.class makes the isRegistered, unregister and register
				// sequence atomic across sessions being built in parallel within this JVM.
				synchronized (ClientMonitor.class) {
					if(mbs.isRegistered(name)){	
			    		try {
							mbs.unregisterMBean(name);
						} catch (Exception e) {
							logger.error("Failed to unregister MBean", e);
						}
					}
					mBean = new ClientMonitor();
					try {
						mbs.registerMBean(mBean, name);
					} catch (Exception e) {
						logger.error("Failed to register MBean", e);
					}
				}
			}
			
			// Added only after connection, registration and the announcer thread have all
			// succeeded. A constructor that threw is never listed.
			_all_sessions.add(this);
    }
    
    
    /**
     * Sends a 6-byte frame of version byte, request type byte and 4-byte request id, then blocks
     * for the matching response. The status is not checked here; connectToNode handles FAILURE and
     * REDIRECT.
     */
    private NodeResponse registerNewClient() throws CSBInternalException {
        Integer request_id = getNewRequestId();
        NodeResponse response;
        // since there's one data stream we will synchronize on it so different threads won't change it at the same time
        synchronized (dataOutStream) {
        	
            // reset empties the shared buffer so the bytes of the previous request do not prefix
            // this frame.
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_REGISTER_NEW_CLIENT);
                dataOutStream.writeInt(request_id);
            } catch (IOException e) {
            	logger.error("Failed to register - couldnt write request message", e);
                throw new CSBInternalException("Failed to register - couldnt write request message",e);
            }
        
            // toByteArray copies the bytes, so the wrapped buffer is unaffected by the next reset
            // once the lock is released.
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        }
        
        // The wait happens outside the dataOutStream lock, so other threads can send their
        // requests while this thread blocks for its reply.
        try {
	        response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get Register response", e);
        	throw new CSBInternalException("Failed to get Register response",e);
        }
        
        return response;
    }
    
    /**
     * Same frame as registerNewClient plus the stored client id as modified UTF (2-byte length,
     * then bytes). The response is returned whatever its status, including REDIRECT, for
     * connectToNode to act on.
     */
    private NodeResponse registerExistingClient() throws CSBInternalException {
        Integer request_id = getNewRequestId();
        NodeResponse response;
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_REGISTER_EXISTING_CLIENT);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeUTF(_clientId);
            } catch (IOException e) {
            	logger.error("Failed to register - couldnt write request message", e);
                throw new CSBInternalException("Couldnt write request message",e);
            }
        
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get Register response", e);
        	throw new CSBInternalException("Failed to get Register response",e);
        }
        
        if (response.getStatus() == CsbClientConstants.REDIRECT) {
        	// we are being redirected to another node - connectToNode handles the redirect
        	return response;
        }
        
        return response;
    }
    
    /**
     * Loops until the table holds the id, waiting at most 100 ms per round on the table's monitor
     * so a notify can end a round early. wait_time counts rounds, not clock time: it is 15000
     * after 150 rounds, one more round makes it 15100, and the next check throws. An interrupt is
     * logged and the loop continues.
     */
    private NodeResponse waitForNodeResponse(Integer request_id) throws CSBInternalException {
        NodeResponse response;
        int wait_time = 0;        

            while ((response = _nodeResponses.get(request_id)) == null) {
                if (wait_time > 15000) {
                    throw new CSBInternalException("Failed to get Node response");
                }
                synchronized (_nodeResponses) {
                try {
                    _nodeResponses.wait(100);
                    } catch (InterruptedException e) {
                   	logger.warn("Interrupt while waiting for Node response",e);
                    }
                    wait_time += 100;
                }
            }
            _nodeResponses.remove(request_id);
        
        return response;
    }
    
    /**
     * Returns the id object built from the client id at construction, not a value fetched from the
     * node.
     */
    public SessionID getSessionID() {
        return _serverSessionId;
    }
    
    /************************* create topic *****************************/
    
    public Topic createTopic(String topic_name, Properties prop) throws CSBException {
        // The null check and the connection check are done here. The closing and frozen checks are
        // left to baseCreateTopic, which recreateTopic also uses.
        if (topic_name == null)
            throw new CSBException("Null topic name");
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        // The topic is filed under its node handle so reconnectToNode can re-create it later.
        int topic_handle = baseCreateTopic(topic_name);
        TopicImpl topic = new TopicImpl(topic_name, topic_handle);
        
        _topics.put(topic_handle, topic);
        
        return topic;
    }
    
    /**
     * Frame is version, type, request id and the name as modified UTF. A FAILURE status turns into
     * a CSBException carrying the node's reason. Otherwise the response's int field is the topic's
     * node handle.
     */
    private int baseCreateTopic(String topic_name) throws CSBException {
        if (_closing) {
            throw new CSBException("Creating Topic on closed Session"); 
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_CREATE_TOPIC);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeUTF(topic_name);
            } catch (IOException e) {
            	logger.error("Failed to create topic - couldnt write request message", e);
            	throw new CSBException("Failed to create topic - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get Topic create response for topic " + topic_name, e);
        	throw new CSBException("Failed to get Topic create response for topic " + topic_name,e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
            logger.error("Failed to create topic " + topic_name + ". Reason: "+response.getFailureReason());
            throw new CSBException("Failed to create topic " + topic_name + ". Reason: "+response.getFailureReason());
        }

        int topic_handle = response.getIntField(); /* handle of topic */
        logger.info("Topic " + topic_name + " - created successfully. Handle: " + topic_handle);
        return topic_handle;
    }
    
    /**
     * Returns the current value and then increments it, so the first request of a session gets 0,
     * the next 1, and so on. Subscriber and receiver creation also use the returned id as the
     * endpoint's handle.
     */
    private Integer getNewRequestId() {
        Integer request_id;
        
        synchronized (_requestIdMutex) {
            request_id = _requestId;
            _requestId++;
        }
        
        return request_id;
    }
    
    /************************* create queue *****************************/
    
    public Queue createQueue(String q_name, Properties prop) throws CSBException {
        // Mirrors createTopic. baseCreateQueue does the closing and frozen checks and is also used
        // by reconnectToNode.
        if (q_name == null)
            throw new CSBException("Null queue name");
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        int queue_handle = baseCreateQueue(q_name);
        QueueImpl queue = new QueueImpl(q_name, queue_handle);
        
        _queues.put(queue_handle, queue);
        
        return queue;
    }
    
    /**
     * Frame is version, type, request id and queue name in UTF. On success the response's int
     * field is the queue handle. On FAILURE the node's reason goes into the exception.
     */
    private int baseCreateQueue(String q_name) throws CSBException {
        if (_closing) {
            throw new CSBException("Creating Queue on closed Session");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended");
        }
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        synchronized (dataOutStream) {
        	
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_CREATE_QUEUE);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeUTF(q_name);
            } catch (IOException e) {
            	logger.error("Failed to create queue - couldnt write request message", e);
            	throw new CSBException("Failed to create queue - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
            logger.error("Failed to get Queue create response for queue "+ q_name, e);
        	throw new CSBException("Failed to get Queue create response for queue "+ q_name,e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
            logger.error("Failed to create queue " + q_name + ". Reason: "+response.getFailureReason());
            throw new CSBException("Failed to create queue " + q_name + ". Reason: "+response.getFailureReason());
        }

        int queue_handle = response.getIntField();
        logger.info("Queue "+ q_name + " - created successfully. Handle: " + queue_handle);
        return queue_handle;
    }
    
    /************************* create topic publisher *****************************/
    
    public TopicPublisher createTopicPublisher(Topic topic, PubSubEventListener pubSubEventListener, Properties prop) throws CSBException {
    	
        // The topic must be a TopicImpl from this package, because its node handle is read through
        // a cast when the frame is built.
        if (topic == null)
            throw new CSBException("Null topic");
        
        if (_closing) {
            throw new CSBException("Creating TopicPublisher on closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        // Unlike subscriber creation, there is no mutex and no duplicate check here. The node
        // chooses the publisher's handle, and the publisher is filed only after success.
        Integer request_id = getNewRequestId();
        NodeResponse response;
        
        synchronized (dataOutStream) {
        	
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_CREATE_TOPIC_PUB);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeInt(((TopicImpl) topic).getNodeHandle());
            } catch (IOException e) {
            	logger.error("Failed to create topic publisher - couldnt write request message",e);
            	throw new CSBException("Failed to create topic publisher - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get TopicPublisher create response for topic " + topic.getTopicName(), e);
        	throw new CSBException("Failed to get TopicPublisher create response for topic " + topic.getTopicName(),e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
        	
            logger.error("Failed to create topic publisher for " + topic.getTopicName() + ". Reason: "+response.getFailureReason());
            
            throw new CSBException("Failed to create topic publisher for " + topic.getTopicName() + ". Reason: "+response.getFailureReason());
        }

        // The publisher object holds this handle and later passes it to publishMessage and
        // closeTopicPublisher.
        int topic_publisher_handle = response.getIntField();
        logger.info("TopicPublisher for " + topic.getTopicName() + " - created successfully. Handle: " + topic_publisher_handle);
        TopicPublisherImpl topicPub;
        // The publisher is filed under the node-assigned handle, which is the key
        // closeTopicPublisher removes on close.
        topicPub = new TopicPublisherImpl(topic, topic_publisher_handle, pubSubEventListener, this);
        _topicPublishers.put(topic_publisher_handle, topicPub);
        
        return topicPub;
    }
       
    /****************************************************************************************************/
    /* createTopicSubscriber method includes waiting for node response, thus it must be synchronized.   */ 
    /* Otherwise we might send 2 subscribe messages for the same topic in the same time (from          */
    /* different threads), and the node will have no idea which call is associated with each response. */
    /****************************************************************************************************/
    public TopicSubscriber createTopicSubscriber(Topic topic, MessageListener messageListener, PubSubEventListener pubSubEventListener, Properties prop) throws CSBException {
        // A non-null message listener is required, while the event listener may be null.
        // lostNodeConnection and reconnectToNode test for a null event listener before calling it.
        if (topic == null) {
            throw new CSBException("Null topic");
        }
        if (messageListener == null) {
            throw new CSBException("Null message listener");
        }
        
        if (_closing) {
            throw new CSBException("Creating TopicSubscriber on closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        synchronized (_createTopicSubscriberMutex) {
            // Duplicates are matched by topic name across all subscribers of this session, so each
            // session can have only one subscriber per topic name.
            Enumeration<TopicSubscriberImpl> ts_en = _topicSubscribers.elements();
            while(ts_en.hasMoreElements()) {
                TopicSubscriberImpl tsi = ts_en.nextElement();
                if (tsi.getTopic().getTopicName().equals(topic.getTopicName())) {
                    logger.error("Trying to create second subscriber on topic " + topic.getTopicName());
                    throw new CSBException("Trying to create second subscriber on topic " + topic.getTopicName());
                }
            }
            // The request id doubles as the subscriber handle. For example, with request id 7 the
            // subscriber is filed under 7 and the node must answer 7.
            Integer request_id = getNewRequestId();
            int handle = request_id.intValue(); /* the handle is the same as the request id */
            TopicSubscriberImpl topicSub = new TopicSubscriberImpl(topic, handle, pubSubEventListener,
            		messageListener, this);
            // Filed before the request goes out, so topic messages the node routes to this handle
            // right after accepting it already find the subscriber in receiveTopicMessage.
            _topicSubscribers.put(request_id, topicSub);
            NodeResponse response;
            
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                    dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                    dataOutStream.write(CsbClientConstants.REQ_CREATE_TOPIC_SUB);
                    dataOutStream.writeInt(request_id);
                    dataOutStream.writeInt(((TopicImpl) topic).getNodeHandle());
                } catch (IOException e) {
                	logger.error("Failed to create topic subscriber - failed to write request message", e);
                	throw new CSBException("Failed to create topic subscriber - failed to write request message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
            
            try {
                response = waitForNodeResponse(request_id);
            } catch (CSBInternalException e) {
            	logger.error("Failed to get TopicSubscriber create response for topic " + topic.getTopicName(), e);
            	// On timeout, FAILURE or a mismatched handle, the entry filed before sending is
            	// removed so the topic name can be subscribed again.
            	_topicSubscribers.remove(request_id);
            	throw new CSBException("Failed to get TopicSubscriber create response for topic " + topic.getTopicName(),e);
            }
            if (response.getStatus() == CsbClientConstants.FAILURE) {
            	
                logger.error("Failed to create topic subscriber for " + topic.getTopicName() + ". Reason: "+response.getFailureReason());
                
                _topicSubscribers.remove(request_id);
                
                throw new CSBException("Failed to create topic subscriber for " + topic.getTopicName() + ". Reason: "+response.getFailureReason());
            }
            
            int topic_subscriber_handle = response.getIntField();
            
            // A handle other than the request id means the node's subscriber would not match the
            // table key, so the subscriber is dropped and creation fails.
            if (topic_subscriber_handle != handle) { 
                logger.error("Wrong handle for " + topic.getTopicName(), new CSBException("Trace"));
                
                _topicSubscribers.remove(request_id);
                
                throw new CSBException("Wrong handle");
            }

            logger.info("TopicSubscriber for " + topic.getTopicName() + " - created successfully. Handle: " + topic_subscriber_handle);
            return topicSub;
        }
    }
    
    /************************* create queue sender *************************************/
    public QueueSender createQueueSender(Queue queue, QueueEventListener queueEventListener, Properties prop) throws CSBException {
        // Unlike publishers, a queue sender needs a non-null event listener; message acks are
        // delivered to the sender as events.
        if (queue == null) {
            throw new CSBException("Null queue");
        }
        if (queueEventListener == null) {
            throw new CSBException("Null queueEventListener");
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
         // The handle comes from the node. The sender is filed under it so receiveQueueEvent can
         // route acks by handle.
         int queue_sender_handle = baseCreateQueueSender(queue);
         
         QueueSenderImpl queue_sender = new QueueSenderImpl(queue, queueEventListener, queue_sender_handle, this);
         _queueSenders.put(queue_sender_handle, queue_sender);
         
         return queue_sender;
    }

    /**
     * Frame is version, type, request id and the queue's node handle (the queue must be a
     * QueueImpl). Shared by createQueueSender and by reconnectToNode, which moves each sender to
     * the new handle returned here.
     */
    private int baseCreateQueueSender(Queue queue) throws CSBException {
        if (_closing) {
            throw new CSBException("Creating QueueSender on closed Session"); 
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        
        synchronized (dataOutStream) {
        	
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_CREATE_QUEUE_SENDER);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeInt(((QueueImpl) queue).getNodeHandle());
            } catch (IOException e) {
            	logger.error("Failed to create queue sender - couldnt write request message", e);
            	throw new CSBException("Failed to create queue sender - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get QueueSender create response for queue " + queue.getQueueName(), e);
        	throw new CSBException("Failed to get QueueSender create response for queue " + queue.getQueueName(),e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
            logger.error("Failed to create queue sender for " + queue.getQueueName() + ". Reason: "+response.getFailureReason());
            throw new CSBException("Failed to create queue sender for " + queue.getQueueName() + ". Reason: "+response.getFailureReason());
        }

        int queue_sender_handle = response.getIntField();
        logger.info("QueueSender for " + queue.getQueueName() + " - created successfully. Handle: " + queue_sender_handle);
        return queue_sender_handle;
    }
    
    /************************* create queue receiver *****************************/
    
    /*******************************************************************************************/
    /**********  baseCreateQueueReceiver synchronizes on a mutex because it will          ******/
    /**********  hold the thread waiting for the node answer.                             ******/
    /**********  Otherwise we might have two threads started subscribers on the same queue ******/
    /**********  and the node won't know which response is matched to which call           ******/
    /*******************************************************************************************/
    public QueueReceiver createQueueReceiver(Queue queue, MessageListener messageListener, QueuePosition startPosition, QueueEventListener queueEventListener, Properties prop) throws CSBException {
        // A null start position is rejected here because baseCreateQueueReceiver reads it for
        // every new receiver.
        if (queue == null) {
            throw new CSBException("Null queue");
        }
        if (messageListener == null) {
            throw new CSBException("Null message listener");
        }
        if (startPosition == null) {
            throw new CSBException("Null start position");
        }
        
        // new_q_rec true creates a fresh receiver object and files it in the live _queueReceivers
        // table.
        return baseCreateQueueReceiver(true, queue, null, _queueReceivers, messageListener, startPosition, queueEventListener);
    }
    
    /****************************************************************************************************/
    /* when we call to re-create a queueReceiver (after reconnect to Node for example) we send the     */
    /* message following the last one received because we need to continue from the last message we   */
    /* received prior to the disconnect. the queue receiver object holds the last message received.    */
    /****************************************************************************************************/
    
    private QueueReceiverImpl baseCreateQueueReceiver(boolean new_q_rec, Queue queue, QueueReceiverImpl queue_rec, 
    		Hashtable<Integer,QueueReceiverImpl> q_recs, MessageListener messageListener, 
    		QueuePosition startPosition, QueueEventListener queueEventListener) throws CSBException {
    	
        // Two modes. New: queue, listeners and start position come from the arguments and a
        // receiver is built. Re-create: queue_rec is the existing receiver, which takes the new
        // request id as its handle, and the queue, listener and position arguments may be null.
        if (_closing) {
            throw new CSBException("Creating QueueReceiver on closed Session"); 
        }
        
        // Only new receivers check the connection flag. The re-create path runs from
        // reconnectToNode, which sets the flag before re-creating anything.
        if (new_q_rec && !_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        // In re-create mode the queue argument is null, so the queue is taken from the existing
        // receiver; it already carries the handle that reconnectToNode renewed.
        Queue q = queue;
        if (!new_q_rec) {
        	q = queue_rec.getQueue();
        }
        
        synchronized (_createQueueReceiverMutex) {
            // Duplicates are checked against q_recs, the table passed in. During reconnect this is
            // the fresh table, so receivers still listed in the old table do not count
            // as duplicates.
            Enumeration<QueueReceiverImpl> ts_en = q_recs.elements();
            while(ts_en.hasMoreElements()) {
            	QueueReceiverImpl tsi = ts_en.nextElement();
                if (tsi.getQueue().getQueueName().equals(q.getQueueName())) {
                    logger.error("Trying to create second receiver on queue " + q.getQueueName());
                    throw new CSBException("Trying to create second receiver on queue " + q.getQueueName());
                }
            }
            // As with topic subscribers, the request id becomes the receiver handle, and the
            // receiver is filed before sending so the first delivered messages can be routed.
            Integer request_id = getNewRequestId();
            int handle = request_id.intValue(); 

            if (new_q_rec) {
            	queue_rec = new QueueReceiverImpl(queue, handle, queueEventListener,
			            messageListener, this);
            } else {
            	queue_rec.changeHandle(request_id);
            }
            
            q_recs.put(request_id, queue_rec);
            NodeResponse response;
            
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                    dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                    dataOutStream.write(CsbClientConstants.REQ_CREATE_QUEUE_RECEIVER);
                    dataOutStream.writeInt(request_id);
                    dataOutStream.writeInt(((QueueImpl) queue_rec.getQueue()).getNodeHandle());
                    // New receivers send a reference byte and a 4-byte offset. Re-created ones
                    // send a different reference byte and an 8-byte message number. Example: if
                    // the last received message number is 41, the request starts at 42.
                    if (new_q_rec) {
                        if (startPosition.getReferencePoint() == QueuePosition.Reference.OLDEST) {
                            dataOutStream.writeByte(0); /* oldest */
                        } else {
                            dataOutStream.writeByte(1); /* newest */
                        }
                        dataOutStream.writeInt(startPosition.getOffset());
                    } else {
                    	dataOutStream.writeByte(2); /* specific */
                    	dataOutStream.writeLong(queue_rec._lastReceivedMessage + 1);
                    }
                } catch (IOException e) {
                	logger.error("Failed to create queue receiver - couldnt write request message", e);
                	throw new CSBException("Failed to create queue receiver - couldnt write request message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
            
            try {
                response = waitForNodeResponse(request_id);
            } catch (CSBInternalException e) {
            	logger.error("Failed to get QueueReceiver create response for queue " + q.getQueueName(), e);
            	
            	q_recs.remove(request_id);
            	
            	throw new CSBException("Failed to get QueueReceiver create response for queue " + q.getQueueName(),e);
            }
            if (response.getStatus() == CsbClientConstants.FAILURE) {
                logger.error("Failed to create queue receiver for " + q.getQueueName() + ". Reason: "+response.getFailureReason());
                
                q_recs.remove(request_id);
                
                throw new CSBException("Failed to create queue receiver for " + q.getQueueName() + ". Reason: "+response.getFailureReason());
            }

            int queue_receiver_handle = response.getIntField();
            // The node must echo the request id as the handle; any other value removes the
            // receiver and fails, as in topic subscriber creation.
            if (queue_receiver_handle != handle) {
                logger.error("Wrong handle for queue receiver " + q.getQueueName(), new CSBException("Trace"));
                q_recs.remove(request_id);  
                throw new CSBException("Wrong handle for " + q.getQueueName());
            }

            logger.info("QueueReceiver for " + q.getQueueName() + " - created successfully. Handle: " + queue_receiver_handle);
            return queue_rec;
        }
    }
    
    /************************* close method *******************************/
    
    public void close() throws CSBException {    	
        // _closing is set first, so no new requests can start and the per-endpoint close methods
        // below skip their own node messages.
        _closing = true;
        // Removed from the static list before teardown, so the list stops showing the session even
        // if closing fails later.
        _all_sessions.remove(this);
        logger.info("Closing CSB Session for client " + _clientId);
        
        // Hashtable enumerations are not fail-fast, so walking them stays valid even if closing an
        // endpoint removes it from its table.
        Enumeration<TopicSubscriberImpl> t_subs = _topicSubscribers.elements();
        while(t_subs.hasMoreElements()) {
        	TopicSubscriberImpl ts = t_subs.nextElement();
            ts.close();
        }
        Enumeration<TopicPublisherImpl> t_pubs = _topicPublishers.elements();
        while(t_pubs.hasMoreElements()) {
        	TopicPublisherImpl tp = t_pubs.nextElement();
            tp.close();
        }
        Enumeration<QueueReceiverImpl> q_recs = _queueReceivers.elements();
        while(q_recs.hasMoreElements()) {
        	QueueReceiverImpl qr = q_recs.nextElement();
            qr.close();
        }
        Enumeration<QueueSenderImpl> q_snds = _queueSenders.elements();
        while(q_snds.hasMoreElements()) {
        	QueueSenderImpl qs = q_snds.nextElement();
            qs.close();
        }
        
        // The announcer thread is interrupted and any migration timer is cancelled, which stops a
        // pending reconnect attempt.
        _announceThread.interrupt();
        if (_migrationTimer != null) {
        	_migrationTimer.cancel();
        }
        // Without a node connection there is no session to send a close frame on, and the TCP
        // client was already closed in lostNodeConnection.
        if (!_haveNodeConnection) {
        	return;
        }
        // The close frame is only 2 bytes, version and type, and carries no request id because no
        // reply is awaited.
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.CLOSE_CLIENT);
            } catch (IOException e) {
            	logger.error("Failed to write a close session message", e);
                throw new CSBException("Failed to write a close session message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        }
        
        _tcpClient.disconnect(_nodeMinaSession);
        _tcpClient.close();
    }
    
    /********************** find queue in node ************************/
    
    public Queue findQueue(String q_name) throws CSBException {
        // Same checks as creation. The node looks the queue up by name instead of creating it.
        if (q_name == null) {
            throw new CSBException("Null queue name");
        }
        
        if (_closing) {
            throw new CSBException("Finding Queue on closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_FIND_QUEUE);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeUTF(q_name);
            } catch (IOException e) {
            	logger.error("Failed to find queue - couldnt write request message", e);
            	throw new CSBException("Failed to find queue - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
            logger.error("Failed to get Queue find response for queue "+ q_name, e);
            throw new CSBException("Failed to get Queue find response for queue "+ q_name,e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
            logger.error("Failed to find queue " + q_name + ". Reason: "+response.getFailureReason());
            throw new CSBException("Failed to find queue " + q_name + ". Reason: "+response.getFailureReason());
        }

        int queue_handle = response.getIntField();
        logger.info("Queue "+ q_name + " - found successfully. Handle: " + queue_handle);
        
        // A found queue is filed in _queues like a created one, so reconnectToNode re-creates it
        // after a lost connection. Hashtable.put replaces any QueueImpl already filed under the
        // same handle.
        QueueImpl queue = new QueueImpl(q_name, queue_handle);
        _queues.put(queue_handle, queue);
        return queue;
    }
    
    /********************** client ID **********************/
    public String getClientId() {
        return _clientId;
    }

    
    /**
     * Does not check the closing, connection or frozen flags, unlike sendMessage. It builds its
     * own ByteBuffer rather than using the shared stream, so it does not take the dataOutStream
     * lock.
     */
    void publishMessage(Message msg, int topic_pub_handle, String t_name) {
        
    	// Frame size is 10 bytes of header (version 1 + type 1 + handle 4 + length 4) plus the
    	// payload, e.g. a 100-byte message needs a 110-byte buffer.
    	int length = 10+msg.getLength();
    	ByteBuffer buffer = ByteBuffer.allocate(length);

    	buffer.put(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
    	buffer.put(CsbClientConstants.PUBLISH_MESSAGE);
    	buffer.putInt(topic_pub_handle);
    	buffer.putInt(msg.getLength());
    	buffer.put(msg.getBuffer(), msg.getOffset(),msg.getLength());
    	
    	// flip sets the limit to the bytes written and the position back to 0, so the whole frame
    	// is sent.
    	buffer.flip();
        _tcpClient.sendMessage(_nodeMinaSession, buffer);
        numSentMessages.incrementAndGet();
        io_logger.trace("Published message. Topic: " + t_name + " Msg length: " + msg.getLength() + " Msg number: " + msg.getMessageNumber());       
    }


    void sendMessage(Message msg, long msg_number, int queue_snd_handle, String q_name,
            long exp_time) throws CSBException {
        // Unlike publishMessage, sending to a queue fails fast when the session is closing,
        // disconnected or the node is frozen.
        if (_closing) {
            throw new CSBException("Sending message on closed Session"); 
        }

        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }

        // Frame size is 26 bytes of header (version 1 + type 1 + handle 4 + msg number 8 +
        // expiration 8 + length 4) plus the payload, e.g. a 100-byte message needs a 126-byte
        // buffer.
        int length = 26+ msg.getLength();
    	ByteBuffer buffer = ByteBuffer.allocate(length);

    	buffer.put(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
    	buffer.put(CsbClientConstants.SEND_MESSAGE);
    	buffer.putInt(queue_snd_handle);
    	// The message number and expiration time come from the caller, not from the message. The
    	// node's later ack for this message carries the number back through receiveQueueEvent.
    	buffer.putLong(msg_number);
    	buffer.putLong(exp_time);
    	buffer.putInt(msg.getLength());
    	buffer.put(msg.getBuffer(), msg.getOffset(), msg.getLength());

    	buffer.flip();
  
        _tcpClient.sendMessage(_nodeMinaSession, buffer);
        
        numSentMessages.incrementAndGet();
        
        io_logger.trace("Sent message. Q: " + q_name + ". Msg length: "+
                        msg.getLength() + ". Msg number: " +
                        msg.getMessageNumber() +
                        ". Expiration time: " + exp_time);
    }

    
    /**
     * Messages for an unknown handle are logged and dropped; this happens, for example, after the
     * subscriber was closed or removed during re-creation. Known messages are queued on the
     * subscriber and handed to its listener by the announcer thread.
     */
    void receiveTopicMessage(Message msg, int topic_sub_handle) {
    	
    	TopicSubscriberImpl tsi = _topicSubscribers.get(topic_sub_handle);
        
        if (tsi == null) {
        	logger.error("Received msg for unknown topic sub handle: " + topic_sub_handle);
        	return;
        }
        
        numRecMessages++;
        
        io_logger.trace("Received message. Topic: " + tsi.getTopic().getTopicName() + " Msg length: " + msg.getLength() +
                             " Msg number: " + msg.getMessageNumber() + " Publisher: " + msg.getSenderName());
        tsi.addMessage(msg);
        _announceThread.wakeUp();
    }
    
    /**
     * Same routing as topic messages, using the receiver tables. During a reconnect
     * _queueReceivers already points at the new table, so only receivers re-created so far are
     * found.
     */
    void receiveQueueMessage(Message msg, int queue_rec_handle) {
    	
    	QueueReceiverImpl qri = _queueReceivers.get(queue_rec_handle);
        
        if (qri == null) {
        	logger.error("Received msg for unknown q rec handle: " + queue_rec_handle);
        	return;
        }
        
        numRecMessages++;
        io_logger.trace("Received message. Q: " + qri.getQueue().getQueueName() + " Msg length: " + msg.getLength() +
                " Msg number: " + msg.getMessageNumber() + " Sender: " + msg.getSenderName());
        
        qri.addMessage(msg);
        _announceThread.wakeUp();       
    }

    /**
     * Only EVENT_MESSAGE_ACK is turned into an event, a SND_MESSAGE_ACK for the sender with that
     * handle. The announcer is woken for any event type, even when nothing was queued.
     */
    void receiveQueueEvent(byte event_type, int handle, long msg_number) {
    	
    	if (event_type == CsbClientConstants.EVENT_MESSAGE_ACK) {
    		QueueSenderImpl qsi = _queueSenders.get(handle);
    		
            if (qsi == null) {
            		logger.error("Received ack for unknown q snd handle: " + handle);
            		return;
            }
    		
            QueueEventImpl event = new QueueEventImpl(EventType.SND_MESSAGE_ACK, qsi.getQueue(), null, msg_number, null);
            qsi.addEvent(event);
    	}
        _announceThread.wakeUp();        
    }

    /**
     * Fire-and-forget: there is no request id and no reply. It returns false only when serialising
     * the frame fails. Frame is version, type, 4-byte sender handle and 8-byte message number, and
     * the message must be a MessageImpl.
     */
    boolean deleteQueueMessage(QueueSenderImpl q_sender, Message message) {
        MessageImpl mi = (MessageImpl) message;
        
    	synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
            	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
            	dataOutStream.write(CsbClientConstants.DELETE_SENT_QUEUE_MESSAGE);
            	dataOutStream.writeInt(q_sender.getNodeHandle());
                dataOutStream.writeLong(mi.getMessageNumber());
            } catch (IOException e) {
            	logger.error("failed to write a delete message request", e);
                return false;
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
            return true;
        }
    }
    
    /**
     * Receiver-side counterpart of the sender's delete. It carries the receiver's node handle and
     * the message number, and is likewise sent without waiting for a reply.
     */
    boolean deleteQueueMessage(QueueReceiverImpl q_receiver, Message message) {
        MessageImpl mi = (MessageImpl) message;
        
    	synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
            	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
            	dataOutStream.write(CsbClientConstants.DELETE_RECEIVED_QUEUE_MESSAGE);
                dataOutStream.writeInt(q_receiver.getNodeHandle());
                dataOutStream.writeLong(mi.getMessageNumber());
            } catch (IOException e) {
            	logger.error("failed to write a delete message request", e);
                return false;
            }
            
        	ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            return true;
        }
    }
    
    /**
     * Lets endpoint objects in this package tell whether session close is in progress.
     */
    boolean isClosing() {
    	return _closing;
    }
    
    /**
     * The local entry is always removed. The node is told only when connected and not closing:
     * while closing, the session-level close frame covers it, and when disconnected the node-side
     * publisher is left behind and not re-created on reconnect.
     */
    void closeTopicPublisher(int topic_pub_handle) throws CSBException {
        _topicPublishers.remove(topic_pub_handle);
        
        if (!_haveNodeConnection) {
        	return;
        }
        
        if (!_closing) {
        	
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                	dataOutStream.write(CsbClientConstants.CLOSE_TOPIC_PUB);
                    dataOutStream.writeInt(topic_pub_handle);
                } catch (IOException e) {
                	logger.error("Failed to write a CLOSE_TOPIC_PUB message",e);
                	
                	throw new CSBException("Failed to write a CLOSE_TOPIC_PUB message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
        }
    }

    /**
     * Same pattern for subscribers. Because the handle is removed first, topic messages still in
     * flight for it are dropped by receiveTopicMessage.
     */
    void closeTopicSubscriber(int topic_sub_handle) throws CSBException {
        _topicSubscribers.remove(topic_sub_handle);
        
        if (!_haveNodeConnection) {
        	return;
        }
        
        if (!_closing) {
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                	dataOutStream.write(CsbClientConstants.CLOSE_TOPIC_SUB);
                    dataOutStream.writeInt(topic_sub_handle);
                } catch (IOException e) {
                	logger.error("Failed to write a CLOSE_TOPIC_SUB message",e);
                	throw new CSBException("Failed to write a CLOSE_TOPIC_SUB message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
        }
    }

    /**
     * Removing the sender first means acks still in flight for this handle are logged as unknown
     * by receiveQueueEvent.
     */
    void closeQueueSender(int q_send_handle) throws CSBException {
        _queueSenders.remove(q_send_handle);
        
        if (!_haveNodeConnection) {
        	return;
        }
        
        if (!_closing) {
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                	dataOutStream.write(CsbClientConstants.CLOSE_QUEUE_SENDER);
                    dataOutStream.writeInt(q_send_handle);
                } catch (IOException e) {
                	logger.error("Failed to write a CLOSE_QUEUE_SENDER message",e);

                	throw new CSBException("Failed to write a CLOSE_QUEUE_SENDER message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            }
        }
    }

    /**
     * Removing the receiver first means queue messages for this handle are dropped by
     * receiveQueueMessage, and a disconnected receiver is not re-created on reconnect.
     */
    void closeQueueReceiver(int q_rec_handle) throws CSBException {
        _queueReceivers.remove(q_rec_handle);
        
        if (!_haveNodeConnection) {
        	return;
        }
        
        if (!_closing) {
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                	dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                	dataOutStream.write(CsbClientConstants.CLOSE_QUEUE_RECEIVER);
                    dataOutStream.writeInt(q_rec_handle);
                } catch (IOException e) {
                	logger.error("Failed to write a CLOSE_QUEUE_RECEIVER message",e);
                	throw new CSBException("Failed to write a CLOSE_QUEUE_RECEIVER message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
        }
    }

    
    /**
     * The flag is cleared first so operations that check it fail fast. The endpoint tables are
     * kept intact because reconnectToNode needs them to re-create everything.
     */
    void lostNodeConnection() {
        // we lose the node connection
        _haveNodeConnection = false;
        
        // we must inform everybody that we lost the connection
        
        Enumeration<TopicSubscriberImpl> t_subs = _topicSubscribers.elements();
        while(t_subs.hasMoreElements()) {
        	TopicSubscriberImpl ts = t_subs.nextElement();
            
            // if user specified an eventListener we must push an event
            if (ts.getEventListener() != null) {
                PubSubEventImpl event = new PubSubEventImpl(EventType.NODE_CONNECTION_LOST, ts.getTopic(), null, 0, null);
                ts.getEventListener().onEvent(event);
            }
        }
        Enumeration<TopicPublisherImpl> t_pubs = _topicPublishers.elements();
        while(t_pubs.hasMoreElements()) {
        	TopicPublisherImpl tp = t_pubs.nextElement();
            
            if (tp.getEventListener() != null) {
                PubSubEventImpl event = new PubSubEventImpl(EventType.NODE_CONNECTION_LOST, tp.getTopic(), null, 0, null);
                tp.getEventListener().onEvent(event);
            }
        }
        
        Enumeration<QueueReceiverImpl> qrs = _queueReceivers.elements();
        while(qrs.hasMoreElements()) {
        	QueueReceiverImpl qr = qrs.nextElement();
            
            // if user specified an eventListener we must push an event
            if (qr.getEventListener() != null) {
                QueueEventImpl event = new QueueEventImpl(EventType.NODE_CONNECTION_LOST, qr.getQueue(), null, 0, null);
                qr.getEventListener().onEvent(event);
            }
        }
        
        Enumeration<QueueSenderImpl> qss = _queueSenders.elements();
        while(qss.hasMoreElements()) {
        	QueueSenderImpl qs = qss.nextElement();
            if (qs.getEventListener() != null) {
                QueueEventImpl event = new QueueEventImpl(EventType.NODE_CONNECTION_LOST, qs.getQueue(), null, 0, null);
                qs.getEventListener().onEvent(event);
            }
        }
        
        // we also must close the old node connection
        _tcpClient.close();
        
        // now we wait for the timer to fire and then run reconnectToNode()
        initiateNodeMigration();   
    }
    
    /**
     * While frozen, the operations that check _frozenNode throw "Node is suspended". Both
     * transitions are queued as session events to every endpoint.
     */
    void frozenNode(boolean frozen) { 
    	_frozenNode = frozen;
    	if (frozen) {
    		logger.warn("CSB Node is suspended");
    		System.out.println("CSB Node is suspended "+new Date());
    		pushSessionEvent(EventType.SESSION_SUSPENDED);
    	} else {
    		logger.info("CSB Node is resumed");
    		System.out.println("CSB Node is resumed "+new Date());
    		pushSessionEvent(EventType.SESSION_RESUMED);
    	}
    }
    
    /**
     * One event object is shared by all queue endpoints and another by all topic endpoints. The
     * topic or queue field is null because the event concerns the whole session. Events are
     * queued, not called directly.
     */
    private void pushSessionEvent(EventType type) {
    	QueueEventImpl q_event = new QueueEventImpl(type, null, null, 0, null);
    	Enumeration<QueueSenderImpl> qsis = _queueSenders.elements();
    	while(qsis.hasMoreElements()) {
    		QueueSenderImpl qsi = qsis.nextElement();
    		qsi.addEvent(q_event);
    	}
    	Enumeration<QueueReceiverImpl> qris = _queueReceivers.elements();
    	while(qris.hasMoreElements()) {
    		QueueReceiverImpl qri = qris.nextElement();
    		qri.addEvent(q_event);
    	}
    	
    	PubSubEventImpl p_event = new PubSubEventImpl(type, null, null, 0, null);
    	Enumeration<TopicPublisherImpl> tpis = _topicPublishers.elements();
    	while(tpis.hasMoreElements()) {
    		TopicPublisherImpl tpi = tpis.nextElement();
    		tpi.addEvent(p_event);
    	}
    	Enumeration<TopicSubscriberImpl> tsis = _topicSubscribers.elements();
    	while(tsis.hasMoreElements()) {
    		TopicSubscriberImpl tsi = tsis.nextElement();
    		tsi.addEvent(p_event);
    	}

    	
    }
    
    /**
     * A new Timer is made for each lost connection. Reconnect retries reuse it, so it must exist
     * before reconnectToNode can reschedule. It is cancelled when the reconnect succeeds or the
     * session closes.
     */
    private void initiateNodeMigration() {
        logger.info("Waiting for Node to recover");
        
        _migrationTimer = new Timer();
	    NodeReconnectTask nmt = new NodeReconnectTask(this);
	    // The first reconnect attempt runs 10 seconds after the loss, on the timer's thread.
	    _migrationTimer.schedule(nmt, 10000);
    }
    
    /************************************************************************************************/
    /* 	when this method is called we will check if we are live with the CSB. if less than one     */
    /* minute passed since the last request we will return the cached delta.                       */
    /* otherwise, we will make the request to the node and cache the returned answer.				*/
    /************************************************************************************************/
    public int getTimeDelta() throws CSBException {
        if (_closing) {
            throw new CSBException("Closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }

        // if it passed less than 1 minute time from last call just return cached result
        long time = System.currentTimeMillis();
        // Example: a previous query at 70000 ms and a call at 100000 ms give 30000, under 60000,
        // so the cached delta is returned without contacting the node.
        if ((time - lastDeltaTime) < 60000) {
        	return lastDelta;
        }
        // The timestamp is stored before the request is sent, so another call within the next
        // minute returns the cached value instead of sending a second query.
        lastDeltaTime = time;
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_TIME_DELTA);
                dataOutStream.writeInt(request_id);
            } catch (IOException e) {
            	logger.error("Failed to find queue - couldnt write request message", e);
            	throw new CSBException("Failed to find queue - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
            logger.error("Failed to get time delta response", e);
            throw new CSBException("Failed to get time delta response", e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
            logger.error("Failed to get time delta response. Reason: "+response.getFailureReason());
            throw new CSBException("Failed to get time delta response. Reason: "+response.getFailureReason());
        }

        int time_delta = response.getIntField();
        lastDelta = time_delta;
        return time_delta;

    }
    
    /**
     * The reconnect flag only silences logging and console output for the first connect and
     * registration failures, so repeated timer attempts stay quiet. The new_client flag chooses
     * fresh or existing-client registration, including after each redirect.
     */
    NodeResponse connectToNode(InetSocketAddress serverAddress, boolean new_client, boolean reconnect)
    		throws CSBInternalException {
    	
    	// create the tcp client object
        MinaClientEventListener mcel = new MinaClientEventListener(this);
        
        // A new TcpClient is made on every call. The same event and message listener objects are
        // reused for the redirect clients below.
        _tcpClient = new TcpClient(mcel);
        if (!reconnect) {
        	logger.info("Created SimpleMina TcpClient");
        }
        
        _nodeAddress = serverAddress;
        
        // connect to node
        MinaClientMsgListener mcml = new MinaClientMsgListener(this);
        
        try {
            _nodeMinaSession = _tcpClient.connect(_nodeAddress, mcml);
        } catch (Exception e1) {
        	if (!reconnect) {
        		logger.error("Failed to connect to CSB Node on " + serverAddress, e1);
        	}
            if (!reconnect) {
            	System.out.println("Failed to connect to CSB Node on " + serverAddress);
            }
            throw new CSBInternalException("Failed to connect to CSB Node on " + serverAddress);
        }
        
        // we have connected - we must do registration now
        NodeResponse response;
        if (new_client) {
        	response = registerNewClient(); // will wait for the registration response
        } else {
        	response = registerExistingClient(); // will wait for the registration response
        }
        
        // check node response
        if (response.getStatus() == CsbClientConstants.FAILURE) {
        	if (!reconnect) {
        		logger.error("Failed to register client. Reason: "+response.getFailureReason());
        	}
            throw new CSBInternalException("Failed to register. Reason: "+response.getFailureReason());
        }
        
        // status 2 means the node redirected us to another node
        while (response.getStatus() == CsbClientConstants.REDIRECT) {
        	// retry the register request at the new node
        	String new_address = response.getStringField();
        	int new_port = response.getIntField();
        	logger.info("Redirect to another Node: " + new_address + ":" + new_port);
        	System.out.println("Redirect to another Node: " + new_address + ":" + new_port);
        	// disconnect from node and close the socket
        	_beingRedirected = true;
        	_tcpClient.close();
        	
        	_tcpClient = new TcpClient(mcel);
	        _coordAddr = _nodeAddress;
	        _nodeAddress = new InetSocketAddress(new_address, new_port);
	        try {
	            _nodeMinaSession = _tcpClient.connect(_nodeAddress, mcml);
	        } catch (Exception e1) {
	        	logger.error("Failed to connect to CSB Node on " + _nodeAddress, e1);
	            System.out.println("Failed to connect to CSB Node on " + _nodeAddress);
	            throw new CSBInternalException("Failed to connect to CSB Node on " + _nodeAddress);
	        }
        
            // we have connected - we must do registration now
	        
	        if (new_client) {
	        	response = registerNewClient(); // will wait for the registration response
	        } else {
	        	response = registerExistingClient(); // will wait for the registration response
	        }
	        
            
            if (response.getStatus() == CsbClientConstants.FAILURE) {
            	logger.error("Failed to register client. Reason: "+response.getFailureReason());
                throw new CSBInternalException("Failed to register. Reason: "+response.getFailureReason());
            }

        } 
        
        // The returned status may still be something other than success; reconnectToNode checks
        // for SUCCESS before using it.
        return response;
    }
    
    /**
     * Runs from a NodeReconnectTask on the migration timer thread. Any failure to connect or
     * register closes the client and schedules another attempt on the same timer 10 seconds later,
     * repeating until it succeeds or the session closes.
     */
    void reconnectToNode() {
    	NodeResponse response;
    	try {
    		if (_coordAddr != null) {
    			/* switch back to the node we were redirected from */
    			System.out.println("Switching from " + _nodeAddress + " to " + _coordAddr);
    			_nodeAddress = _coordAddr;
    		}
    		
    		// The address actually used comes from Util.getCSBEndpoint as "host:port", split at
    		// the first colon. For example, a value "h:5000" gives host "h" and port 5000.
    		String endpoint = Util.getCSBEndpoint();
    		String hostname = endpoint.split(":")[0];
    		int port = Integer.parseInt(endpoint.split(":")[1]);
    		_nodeAddress = new InetSocketAddress(hostname, port);
            response = connectToNode(_nodeAddress, false, true);
    	} catch (CSBInternalException e) {
    		System.err.println(e.getMessage());
    		_tcpClient.close();
    		
    		NodeReconnectTask nrt = new NodeReconnectTask(this);
    		_migrationTimer.schedule(nrt, 10000);
    		return;
    	}
        
        /*****************************************************************************************/
        /* re-create the objects at the node after a successful reconnect                        */
        /*****************************************************************************************/
    	
    	if (response.getStatus() != CsbClientConstants.SUCCESS) { // failed to reconnect
    		logger.error("failed to reconnect to Node "+_nodeAddress);
    		_tcpClient.close();
    		
    		NodeReconnectTask nrt = new NodeReconnectTask(this);
    		_migrationTimer.schedule(nrt, 10000);
    		return;
    	}
    	
    	// Set before re-creation because recreateTopicSubscriber and recreateTopicPublisher refuse
    	// to run without the connection flag.
    	_haveNodeConnection = true;
    	
    	// first we must re-create the topics - because publishers/subscribers may need them
    	// The topics are walked in a copy and the table is emptied first: recreateTopic files each
    	// topic again under the handle the node returns, which may be the old handle of another one.
    	Enumeration<TopicImpl> topics = new Vector<TopicImpl>(_topics.values()).elements();
    	_topics.clear();
    	while(topics.hasMoreElements()) {
    		TopicImpl topic = topics.nextElement();
    		try {
    			recreateTopic(topic);
    		} catch (CSBException e) {
    			e.printStackTrace();
    			logger.error("failed to re-create Topic " + topic.getTopicName(), e);
    		}
    	}
    	
    	// second we must re-create the queues
    	Hashtable<Integer,QueueImpl> new_queues = new Hashtable<Integer,QueueImpl>();
    	// The new table replaces _queues only after the loop. A queue whose re-creation failed is
    	// left out of it and is not retried on later reconnects.
    	Enumeration<QueueImpl> queues = _queues.elements();
    	while (queues.hasMoreElements()) {
    		QueueImpl queue = queues.nextElement();
    		try {
    			int handle = baseCreateQueue(queue.getQueueName());
    			queue.changeHandle(handle);
    			new_queues.put(handle, queue);
    		} catch (CSBException e) {
    			e.printStackTrace();
    			logger.error("failed to re-create Queue " + queue.getQueueName(), e);
    		}
    	}
    	_queues = new_queues;
    	
    	// Each subscriber is removed under its old handle before re-creation, because
    	// recreateTopicSubscriber's duplicate-name check would otherwise reject it. A subscriber
    	// that fails stays out of the table.
    	Enumeration<TopicSubscriberImpl> t_subs = new Vector<TopicSubscriberImpl>(_topicSubscribers.values()).elements();
        while(t_subs.hasMoreElements()) {
            TopicSubscriberImpl ts = t_subs.nextElement();
            _topicSubscribers.remove(ts.getNodeHandle());
            try {
                recreateTopicSubscriber(ts);
            } catch (CSBException e) {
            	e.printStackTrace();
    			logger.error("failed to re-create Topic subsriber on " + ts.getTopic().getTopicName(), e);
    		}
            
            // The resumed event is sent even if re-creating this endpoint failed; only the log
            // shows the failure. Later endpoints behave the same way.
            if (ts.getEventListener() != null) {
                PubSubEventImpl event = new PubSubEventImpl(EventType.NODE_CONNECTION_RESUMED, ts.getTopic(), null, 0, null);
                ts.getEventListener().onEvent(event);
            }
        }
        // Walked in a copy of an emptied table, as the topics above.
        Enumeration<TopicPublisherImpl> t_pubs = new Vector<TopicPublisherImpl>(_topicPublishers.values()).elements();
        _topicPublishers.clear();
        while(t_pubs.hasMoreElements()) {
        	TopicPublisherImpl tp = t_pubs.nextElement();
            try {
            	recreateTopicPublisher(tp);
            } catch (CSBException e) {
            	e.printStackTrace();
    			logger.error("failed to re-create Topic publisher on " + tp.getTopic().getTopicName(), e);
    		}
            
            if (tp.getEventListener() != null) {
                PubSubEventImpl event = new PubSubEventImpl(EventType.NODE_CONNECTION_RESUMED, tp.getTopic(), null, 0, null);
                tp.getEventListener().onEvent(event);
            }
        }
        
        Hashtable<Integer,QueueReceiverImpl> new_q_recs = new Hashtable<Integer,QueueReceiverImpl>();
        // The enumeration is taken from the old table before the swap, so the loop walks the
        // receivers from before the reconnect while lookups already go to the new table.
        Enumeration<QueueReceiverImpl> qrs = _queueReceivers.elements();
        _queueReceivers = new_q_recs;
        while(qrs.hasMoreElements()) {
        	QueueReceiverImpl qr = qrs.nextElement();
            try {
            	// Re-creation resumes from the message after the last one received and files the
            	// receiver into new_q_recs, which already replaced _queueReceivers, so the messages
            	// the node delivers right after its reply find the receiver.
            	baseCreateQueueReceiver(false, null, qr, new_q_recs, null, null, null); /* no new queue receiver - just update handle */
            } catch (CSBException e) {
    			logger.error("failed to re-create Queue receiver on " + qr.getQueue().getQueueName(), e);
    		}
            
            if (qr.getEventListener() != null) {
                QueueEventImpl event = new QueueEventImpl(EventType.NODE_CONNECTION_RESUMED, qr.getQueue(), null, 0, null);
                qr.getEventListener().onEvent(event);
            }
        }
        
        // Senders are collected in a new table and installed only after the loop, so failed
        // senders drop out. Until then, acks are looked up in the old table under old handles.
        Hashtable<Integer,QueueSenderImpl> new_q_snds = new Hashtable<Integer,QueueSenderImpl>();
        Enumeration<QueueSenderImpl> qss = _queueSenders.elements();
        while(qss.hasMoreElements()) {
            QueueSenderImpl qs = qss.nextElement();
            try {
                int handle = baseCreateQueueSender(qs.getQueue());
                qs.changeHandle(handle);
                new_q_snds.put(handle, qs);
            } catch (CSBException e) {
    			logger.error("failed to re-create Queue sender on " + qs.getQueue().getQueueName(), e);
    		}
            
            if (qs.getEventListener() != null) {
                QueueEventImpl event = new QueueEventImpl(EventType.NODE_CONNECTION_RESUMED, qs.getQueue(), null, 0, null);
                qs.getEventListener().onEvent(event);
            }
        }
        _queueSenders = new_q_snds;
        
        _migrationTimer.cancel(); // its thread ends after this task
        System.out.println("Successful reconnect to Node at " + _nodeAddress);
        logger.info("Successful reconnect to Node at " + _nodeAddress);
    }
    
    private void recreateTopic(TopicImpl topic) throws CSBException {
    	// The handle is changed in place on the same TopicImpl, so the application and every
    	// publisher or subscriber that holds this topic see the new handle used in their
    	// re-creation frames.
    	int topic_handle = baseCreateTopic(topic.getTopicName());
        topic.changeHandle(topic_handle);
        _topics.put(topic_handle, topic);
    }
    
    /**
     * Same request as createTopicSubscriber, but it reuses the existing object: its handle becomes
     * the new request id, for example 7 to 12. The caller must remove the old table entry first,
     * or the duplicate-name check throws.
     */
    void recreateTopicSubscriber(TopicSubscriberImpl topic_sub) throws CSBException {
        if (_closing) {
            throw new CSBException("Re-Creating TopicSubscriber on closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }
                
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        synchronized (_createTopicSubscriberMutex) {
            Enumeration<TopicSubscriberImpl> ts_en = _topicSubscribers.elements();
            while(ts_en.hasMoreElements()) {
            	TopicSubscriberImpl tsi = ts_en.nextElement();
                if (tsi.getTopic().getTopicName().equals(topic_sub.getTopic().getTopicName())) {
                    logger.error("Trying to recreate second subscriber on topic " + topic_sub.getTopic().getTopicName());
                    throw new CSBException("Trying to recreate second subscriber on topic " + topic_sub.getTopic().getTopicName());
                }
            }
            Integer request_id = getNewRequestId();
            int handle = request_id.intValue(); /* the handle is the same as the request id */
            // The handle is changed before the object is filed under the new request id, so topic
            // messages for the new handle are routed to it.
            topic_sub.changeHandle(request_id);
            _topicSubscribers.put(request_id, topic_sub);
            NodeResponse response;
            
            synchronized (dataOutStream) {
                baoStream.reset();
                
                try {
                    dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                    dataOutStream.write(CsbClientConstants.REQ_CREATE_TOPIC_SUB);
                    dataOutStream.writeInt(request_id);
                    dataOutStream.writeInt(((TopicImpl) topic_sub.getTopic()).getNodeHandle());
                } catch (IOException e) {
                	logger.error("Failed to recreate topic subscriber - failed to write request message", e);
                    throw new CSBException("Failed to recreate topic subscriber - failed to write request message",e);
                }
                
                ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
            	_tcpClient.sendMessage(_nodeMinaSession, buffer);
            	
            }
            
            try {
                response = waitForNodeResponse(request_id);
            } catch (CSBInternalException e) {
            	logger.error("Failed to get TopicSubscriber recreate response for topic " + topic_sub.getTopic().getTopicName(), e);
            	_topicSubscribers.remove(request_id);
            	throw new CSBException("Failed to get TopicSubscriber recreate response for topic " + topic_sub.getTopic().getTopicName(),e);
            }
            if (response.getStatus() == CsbClientConstants.FAILURE) {
            	
                logger.error("Failed to recreate topic subscriber for " + topic_sub.getTopic().getTopicName() + ". Reason: "+response.getFailureReason());
                
                _topicSubscribers.remove(request_id);
                
                throw new CSBException("Failed to recreate topic subscriber for " + topic_sub.getTopic().getTopicName() + ". Reason: "+response.getFailureReason());
            }
            
            int topic_subscriber_handle = response.getIntField();
            
            if (topic_subscriber_handle != handle) { 
                logger.error("Wrong handle for " + topic_sub.getTopic().getTopicName(), new CSBException("Trace"));
                
                _topicSubscribers.remove(request_id);
                
                throw new CSBException("Wrong handle");
            }

            logger.info("TopicSubscriber for " + topic_sub.getTopic().getTopicName() + " - re-created successfully. New handle: " + topic_subscriber_handle);
        }
    }
        
    /**
     * Sends the same frame as createTopicPublisher for an existing object. Its handle becomes the
     * one the node returns, and it is filed under that handle. On failure it is not re-added,
     * because reconnectToNode cleared the table beforehand.
     */
    void recreateTopicPublisher(TopicPublisherImpl topic_pub) throws CSBException {
    	if (_closing) {
            throw new CSBException("Creating TopicPublisher on closed Session"); 
        }
        
        if (!_haveNodeConnection) {
            throw new CSBException("No connection to Node");
        }

        
        if (_frozenNode) {
            throw new CSBException("Node is suspended"); 
        }
        
        Integer request_id = getNewRequestId();
        NodeResponse response;
        
        synchronized (dataOutStream) {
            baoStream.reset();
            
            try {
                dataOutStream.write(CsbClientConstants.CL_ND_PROTOCOL_VERSION);
                dataOutStream.write(CsbClientConstants.REQ_CREATE_TOPIC_PUB);
                dataOutStream.writeInt(request_id);
                dataOutStream.writeInt(((TopicImpl) topic_pub.getTopic()).getNodeHandle());
            } catch (IOException e) {
            	logger.error("Failed to re-create topic publisher - couldnt write request message",e);
            	throw new CSBException("Failed to re-create topic publisher - couldnt write request message",e);
            }
            
            ByteBuffer buffer = ByteBuffer.wrap(baoStream.toByteArray());
        	_tcpClient.sendMessage(_nodeMinaSession, buffer);
        	
        	
        }
        
        try {
            response = waitForNodeResponse(request_id);
        } catch (CSBInternalException e) {
        	logger.error("Failed to get TopicPublisher recreate response for topic " + topic_pub.getTopic().getTopicName(), e);
        	throw new CSBException("Failed to get TopicPublisher recreate response for topic " + topic_pub.getTopic().getTopicName(),e);
        }
        if (response.getStatus() == CsbClientConstants.FAILURE) {
        	
            logger.error("Failed to recreate topic publisher for " + topic_pub.getTopic().getTopicName() + ". Reason: "+response.getFailureReason());
            
            
            throw new CSBException("Failed to recreate topic publisher for " + topic_pub.getTopic().getTopicName() + ". Reason: "+response.getFailureReason());
        }

        int topic_publisher_handle = response.getIntField();
        logger.info("TopicPublisher for " + topic_pub.getTopic().getTopicName() + " - Re-created successfully. Handle: " + topic_publisher_handle);
        topic_pub.changeHandle(topic_publisher_handle);
        _topicPublishers.put(topic_publisher_handle, topic_pub);
    }

	/**
	 * Total frames counted by publishMessage and sendMessage, read atomically.
	 */
	int getNumSentMessages() {
		return numSentMessages.get();
	}

	/**
	 * Counts only messages routed to a known subscriber or receiver handle; dropped messages are
	 * not included.
	 */
	int getNumRecMessages() {
		return numRecMessages;
	}

	  
}
