package com.ibm.csbx.query.client;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.impl.CsbClientConstants;
import com.ibm.csb.client.impl.MessageImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the client-side convenience methods needed to perform synchronous
 * and asynchronous queries over CSB queues.
 * <p>
 * RequestManager represents a one-to-one Request-Response session between the
 * session's client and one server (aka responder). It identifies the response queue
 * owned by the session's client to receive query responses from the responder.
 * <P>
 * It also identifies the function-specific request queue
 * to which query-requests are sent.
 * <p>
 * In synchronous mode, a calling thread receives the corresponding response
 * (or a timeout response) before returning from the call.
 * <p>
 * In asynchronous mode, the corresponding response is returned
 * asynchronously to the client Response Listener.
 *
 * This class is obtained via getRequestManager.
 *
 * Methods for creating Request objects, for sending Synchronous Requests,
 * for setting the asynchronous ResponseListener, for sending Asynchronous Requests,
 * and for closing the RequestManager are provided.
 *
 */
public class RequestManager
{
	final Logger logger = LoggerFactory.getLogger (RequestManager.class);

    /** Version of the Request-Response protocol between client and server */
    public static final byte REQ_RESP_PROTOCOL_VERSION = 0;


    /**
     * Gets the RequestManager for the given session and component pair,
     * creating it if needed.
     *
     * @param csbSession
     *            The Session to be used by this RequestManager
     * @param thisComponentName
     *            The Name of the requesting Component for this RequestManager
     * @param respondingComponentName
     *            The Name of the Responding Component for this RequestManager
     * @return
     *            The RequestManager
     * @throws CSBException
     *             If the call fails
     */
    public static RequestManager getRequestManager(Session csbSession, String thisComponentName,
                                                   String respondingComponentName)
            throws CSBException
    {
    	if (csbSession == null)
            throw new CSBException("Null session");

    	if (thisComponentName == null)
            throw new CSBException("Null thisComponentName");

    	if (respondingComponentName == null)
            throw new CSBException("Null respondingComponentName");

    	if (respondingComponentName.equals(thisComponentName))
            throw new CSBException("thisComponentName == respondingComponentName");

        synchronized (_existingReqManagers) {
            if (!_existingReqManagers.containsKey(csbSession)) {
                _existingReqManagers.put(csbSession, new Hashtable<String, RequestManager>());
                _existingQueueMListeners.put(csbSession, new Hashtable<String, RspMessageListener>());
            }

            String key = thisComponentName + respondingComponentName;
            RequestManager rm = _existingReqManagers.get(csbSession).get(key);
            if (rm == null) {
                rm = new RequestManager(csbSession, _reqManagerCounter, thisComponentName, respondingComponentName, key);
                _existingReqManagers.get(csbSession).put(key, rm);
                _reqManagerCounter++;
            }

            return rm;
        }
    }

    /**
     * Constructor.
     *
     * @param csbSession
     * @param my_number
     * @param thisComponentName
     * @param respondingComponentName
     * @param key
     * @throws CSBException
     */
    private RequestManager(Session csbSession, int my_number,
                           String thisComponentName, String respondingComponentName, String key)
            throws CSBException
    {
        _csbSession = csbSession;
        _myNumber = my_number;

        _responseQueueName = "RespInQ_" + thisComponentName;
        _requestQueueName =  "ReqInQ_" + respondingComponentName;
        _myKey = key;

        RspQEventListener el = new RspQEventListener(this);

        Queue request_queue = _csbSession.createQueue(_requestQueueName, null);
        _requestQueueSender = _csbSession.createQueueSender(request_queue, el, null);

        synchronized (_existingQueueMListeners.get(csbSession)) {
		    _responseMessageListener = _existingQueueMListeners.get(csbSession).get(_responseQueueName);
		    if (_responseMessageListener == null) {
			    Queue response_queue = _csbSession.createQueue(_responseQueueName, null);
			    _responseMessageListener = new RspMessageListener();
			    QueueReceiver q_rec = _csbSession.createQueueReceiver(response_queue, _responseMessageListener,
				    QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0), el, null);
			    _responseMessageListener.setQueueReceiver(q_rec);
			    _existingQueueMListeners.get(csbSession).put(_responseQueueName, _responseMessageListener);
		    }

		    _responseMessageListener.addRequestManager(this);
        }

        _requestCounterMutex = new Object();
        _requestCounter = 0;

        _myPendingSynchRequests = new Vector<String>();
        _myPendingAsynchRequests = new Vector<String>();
    }


    /**
     * Creates a new request object with the specified request object. The
     * request object must be Serializable.
     * <p>
     * The request id is unique wrt the Session Client Id and the Session itself
     * is unique per Application running on a Host.
     *
     * @param requestObject
     *            The request
     * @return The newly created request object
     */
    public Request createRequest(Serializable requestObject)
    {
        if (requestObject == null) {
            throw new NullPointerException("Null requestObject");
        }

        String req_id;
        synchronized (_requestCounterMutex) {
            req_id = _csbSession.getClientId() + "_" + _myNumber + "_" + _requestCounter;
            _requestCounter++;
        }

        return new Request(req_id, requestObject, _responseQueueName, _csbSession.getClientId());
    }

    /**
     * Gets the query request queue name.
     *
     * @return The query request queue name
     */
    public String getRequestQueueName()
    {
        return _requestQueueName;
    }

    /**
     * Gets the query response queue name.
     *
     * @return The query response queue name
     */
    public String getResponseQueueName()
    {
        return _responseQueueName;
    }

    /**
     * Performs a synchronous query using a request from RequestManager.createRequest
     * and blocks until a response arrives or waitTimeMillis elapses.
     *
     * @param request
     *            The request to execute
     * @param waitTimeMillis
     *            The time to wait for a response before giving up. This value
     *            must be at least 1
     * @return The response object, or a timeout response. Never
     *         NULL.
     * @exception CSBException
     */
    public Response synchronousQuery(Request request, int waitTimeMillis) throws CSBException
    {
    	if (!isOpen)
            throw new CSBException("RequestManager is closed");

    	if (request == null)
            throw new CSBException("Null request");

    	if (waitTimeMillis < 1)
            throw new CSBException("Bad waitTimeMillis " + waitTimeMillis);

    	request.setExpirationTime(waitTimeMillis);

    	byte[] req_payload;
        try {
            req_payload = serializeRequest(request);
        } catch (IOException e) {
            throw new CSBException("failed to serialize request", e);
        }
        Message m = new MessageImpl(req_payload);

        _myPendingSynchRequests.add(request.getRequestId());

        // expire in 2 times the waitTime to give up
        _requestQueueSender.send(m, waitTimeMillis * 2);

        Response response;
        int wait_time = 0;
        long start_time = System.currentTimeMillis();
        while ((response = _responseMessageListener._receivedSynchResponses.get(request.getRequestId())) == null
                && wait_time <= waitTimeMillis) {
            synchronized (_responseMessageListener._receivedSynchResponses) {
                try {
                    _responseMessageListener._receivedSynchResponses.wait(100);
                } catch (InterruptedException e) {
                	logger.error("Interrupt while waiting for response", e);
                    _myPendingSynchRequests.remove(request.getRequestId());
                    throw new CSBException("Interrupt while waiting for response", e);
                }

                wait_time = (int) (System.currentTimeMillis() - start_time);
            }
        }

        if (response == null) {
            response = new Response(Response.WAIT_TIMEOUT, "No response in " + wait_time + " millis", null,
                    request.getRequestId(), request.getResponseQueueName());
        }

        _responseMessageListener._receivedSynchResponses.remove(request.getRequestId());

        _myPendingSynchRequests.remove(request.getRequestId());

        return response;
    }

    /**
     * Serializes a Request into a byte array.
     *
     * @param request
     * @return the byte array
     * @throws IOException
     */
    private byte[] serializeRequest(Request request) throws IOException {
        ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
        ObjectOutputStream objOutStream = new ObjectOutputStream(baOutStream);
        objOutStream.writeByte(REQ_RESP_PROTOCOL_VERSION);
        objOutStream.writeUTF(request.getRequestId());
        objOutStream.writeLong(request.getExpirationTime());
        objOutStream.writeUTF(request.getResponseQueueName());
        objOutStream.writeObject(request.getRequestObject());
        return baOutStream.toByteArray();
    }

    /**
     * Assign the ResponseListener when performing asynchronous queries.
     * <p>
     * The ResponseListener is called each time a response is received from a
     * responder. This method must be called before calling
     * asynchronousQuery method. setResponseTimer may be called to be notified when
     * no response has been received within a fixed period of time.
     *
     * @param listener
     *            The response listener
     */
    public void setAsynchronousResponseListener(ResponseListener listener)
    {
    	if (listener == null)
            throw new NullPointerException("Null listener");

    	_responseListener = listener;
    }

    /**
     * Performs a asynchronous query using a request from RequestManager.createRequest
     * and using a default timeout of 30 seconds. The corresponding
     * response is returned to the client Response Listener.
     *
     * @param request
     *            The request to execute
     * @exception CSBException
     */
    public void asynchronousQuery(Request request) throws CSBException
    {
        asynchronousQuery(request, CsbClientConstants.defaultQMessageExpTimeMillis);
    }

    /**
     * Performs a asynchronous query using a request from RequestManager.createRequest
     * and specifying its timeout. The corresponding
     * response is returned to the client Response Listener.
     *
     * @param request
     *            The request to execute
     * @param reqExpirationTimeMillis
     *            The time, in milliseconds, to wait for the request to expire.
     * @exception CSBException
     */
    public void asynchronousQuery(Request request, long reqExpirationTimeMillis)
            throws CSBException
    {
    	if (!isOpen)
            throw new CSBException("RequestManager is closed");

    	if (_responseListener == null)
            throw new CSBException("ResponseListener not set");

    	if (request == null)
            throw new CSBException("Null request");

    	request.setExpirationTime(reqExpirationTimeMillis);

    	byte[] req_payload;
        try {
            req_payload = serializeRequest(request);
        } catch (IOException e) {
            throw new CSBException("failed to serialize request", e);
        }
        Message m = new MessageImpl(req_payload);

        _myPendingAsynchRequests.add(request.getRequestId());

        _requestQueueSender.send(m, reqExpirationTimeMillis);
    }

    /**
     * Stops tracking the asynchronous query corresponding to the specified request.
     * @param request The request to stop
     * @throws CSBException
     */

    public void stopAsynchronousQuery(Request request) throws CSBException
    {
    	if (request == null)
            throw new CSBException("Null request");
        _myPendingAsynchRequests.remove(request.getRequestId());
    }


    /**
     * Once sent, sets the time to wait for an asynchronous response by
     * scheduling a timer task identified by the specified request and the
     * specified delta millisecond time.
     * <p>
     * The response timer runs on a single timer thread
     * common to all timers defined by this RequestManager.
     *
     * @param request The request to wait for the response
     * @param waitTimeMillis The time to wait for a response before giving up. This value must be at least 1
     * @throws CSBException
     */

    public void setResponseTimer(Request request, int waitTimeMillis) throws CSBException
    {
    	if (_responseListener == null)
            throw new CSBException("ResponseListener not set");

    	if (request == null)
            throw new CSBException("Null request");

    	if (waitTimeMillis < 1)
           throw new CSBException("Bad waitTimeMillis " + waitTimeMillis);

        synchronized (this) {
            if (_responseTimer == null)
                _responseTimer = new Timer();
        }

        _responseTimer.schedule(new RspTimerTask(this, request.getRequestId(), waitTimeMillis), waitTimeMillis);
    }


    /**
     * Closes this RequestManager: unregisters it, closes its request sender,
     * closes the shared response listener once no RequestManager uses it,
     * and cancels the response timer. A second call does nothing.
     *
     * @throws CSBException
     */

    public void close() throws CSBException
    {
    	if (!isOpen)
            return;
    	isOpen = false;
        logger.info("Closing RequestManager for " + _myKey);

		synchronized(_existingReqManagers) {
			_existingReqManagers.get(_csbSession).remove(_myKey);
            _requestQueueSender.close();
            int remaining = _responseMessageListener.removeRequestManager(this);
            if (remaining == 0) {
	            _responseMessageListener = _existingQueueMListeners.get(_csbSession).remove(_responseQueueName);
                _responseMessageListener.close();
            }
		}

        if (_responseTimer != null)
            _responseTimer.cancel();

    }



    private Session _csbSession;
    private String _responseQueueName;
    private String _requestQueueName;
    private QueueSender _requestQueueSender;
    private String _myKey;
    private RspMessageListener _responseMessageListener;
    ResponseListener _responseListener;
    private static int _reqManagerCounter = 0; //Count each instanciated Request Manager
    private int _myNumber;
    private long _requestCounter;
    private Object _requestCounterMutex;
    private Timer _responseTimer;
    Vector<String> _myPendingSynchRequests;
    Vector<String> _myPendingAsynchRequests;
    private static Hashtable<Session, Hashtable<String, RequestManager>> _existingReqManagers =
    		new Hashtable<Session, Hashtable<String, RequestManager>>();
    private static Hashtable<Session, Hashtable<String, RspMessageListener>> _existingQueueMListeners =
    		new Hashtable<Session, Hashtable<String, RspMessageListener>>();
	private volatile boolean isOpen = true;



}
