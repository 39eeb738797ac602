/*
 * Sends two asynchronous advice requests from one session to two responder components, with one
 * RequestManager per responder. Each response is printed by a listener tagged with the name of the
 * responder it came from. The requests go into a static map keyed by request ID before the queries
 * are sent, so the listener can find the original request object when a successful response
 * arrives. Only the first request gets a 5-second response timer. main returns right after
 * sending, and responses are handled only by the listeners.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestManager;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseListener;

import java.util.Hashtable;

public class AsynchReqSample2
{
    /**
     * main fills this map and every MyResponseListener reads it. Hashtable synchronizes each get
     * and put.
     */
    static Hashtable<String, Request> myRequests = new Hashtable<String, Request>();
    
    static final class MyResponseListener implements ResponseListener
    {
    	private String respondingComponentName;
    	
    	/**
    	 * The name is used only in printed output, to show which responder a response came from.
    	 */
    	MyResponseListener(String componentName)
    	{
    		this.respondingComponentName = componentName;
    	}
    	
        @Override
        public void onResponse(Response response)
        {
        	// status: -1 timeout, 0 success, 1 bad request, 2 failure
        	if (response.getStatus() == Response.WAIT_TIMEOUT)
        	{
        		System.out.println("No response received within 5 seconds");
        	}
        	else if (response.getStatus() == SampleResponseObject.OK)
            {
                // Received the response object indicating watering amount. Can be used by application for watering plants.
                SampleResponseObject response_object = (SampleResponseObject)response.getResponseObject();

                // This relies on main having put the request into myRequests before
                // asynchronousQuery was called. The response carries only the request ID, while
                // the query attribute lives on the original request object.
                Request request = myRequests.get(response.getRequestId());
                
                SampleRequestObject srq_object = (SampleRequestObject)request.getRequestObject();

                System.out.println("Got Advice for " + srq_object.getQueryAttribute() + ": " + response_object.getValue() + ". From " + respondingComponentName);
            }
            else if (response.getStatus() == SampleResponseObject.BAD_REQUEST)
            {
                System.out.println("Error in Advice response for request " + response.getRequestId() + " - Bad request: " + response.getStatusReason() + ". From " + respondingComponentName);
            }
            else if (response.getStatus() == SampleResponseObject.FAILED_TO_CREATE_ADVICE)
            {
                System.out.println("Error in Advice response for request " + response.getRequestId() + " - Failed to create advice: " + response.getStatusReason() + ". From " + respondingComponentName);
            }
        }
    }
    
    public static void main(String[] args) throws InterruptedException
    {
        // The node address and port come from the first two arguments. Integer.parseInt throws
        // NumberFormatException if the port is not numeric.
        String node_address = args[0];
        int    node_port    = Integer.parseInt(args[1]);

        // Get the CSB Factory instance
        CSBFactory factory = null;
        try
        {
            factory = CSBFactory.getInstance();
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        String clientName = "Client" + System.currentTimeMillis();
        Session csb_session = null;
        // Connect to CSB node
        try
        {
            csb_session = factory.createSession(node_address, node_port, null);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        System.out.println("Created a client " + csb_session.getClientId());
        
        String this_component_name = "FarmerApp5";
        String resp_component_name1 = "AgroAdviseService1";
        String resp_component_name2 = "AgroAdviseService2";
        // One RequestManager per queried component
        RequestManager request_manager1 = null;
        try
        {
            // The two managers share the session and the requesting component name and differ only
            // in the responder they query.
            request_manager1 = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name1);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        // Each manager gets its own listener instance, so every printed response names the right
        // responder.
        ResponseListener responseListener = new MyResponseListener(resp_component_name1);
        request_manager1.setAsynchronousResponseListener(responseListener);
        System.out.println("Created RequestManager for " + resp_component_name1);
        
        RequestManager request_manager2 = null;
        try
        {
            request_manager2 = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name2);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        responseListener = new MyResponseListener(resp_component_name2);
        request_manager2.setAsynchronousResponseListener(responseListener);
        System.out.println("Created RequestManager for " + resp_component_name2);
        
        // Create the request objects for each component
        SampleRequestObject request_object1 = new SampleRequestObject("WateringAmountLiters", "wheat", 27, "Toulouse");
        Request request1 = request_manager1.createRequest(request_object1);

        SampleRequestObject request_object2 = new SampleRequestObject("WateringAmountLiters", "barley", 10, "Toulouse");
        Request request2 = request_manager2.createRequest(request_object2);
        
        // Both requests are stored before either query is sent, so the lookup in onResponse finds
        // its entry even if a response comes back quickly.
        myRequests.put(request1.getRequestId(), request1);
        myRequests.put(request2.getRequestId(), request2);
        
        // set timer to 5 seconds to catch responder failure
        try
        {
        	// Only request1 is timed, and 5000 ms matches the 5 seconds in the timeout message. If
        	// setting the timer fails, the error is printed and the queries are still sent.
        	request_manager1.setResponseTimer(request1, 5000);
        }
        catch (CSBException e1)
        {
        	e1.printStackTrace();
        }
        // asynchronous query to the responder
        try
        {
        	// Both queries share one try block, so if the first one throws, the second request is
        	// never sent.
        	request_manager1.asynchronousQuery(request1);
            request_manager2.asynchronousQuery(request2);
        }
        catch (CSBException e)
        {
        	e.printStackTrace();
        }
        System.out.println("Sent asynchronous requests");
    }
}
