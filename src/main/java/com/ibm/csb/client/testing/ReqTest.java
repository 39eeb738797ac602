/*
 * Runs a synchronous request load test against two responder components. It opens a default
 * session and creates one RequestManager for each responder name. It then loops forever, sending a
 * random humidity value to one responder or the other and waiting up to 5 seconds for each reply.
 * An OK reply must carry back the same humidity value or the process exits, and the request rate
 * is printed at intervals.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestManager;
import com.ibm.csbx.query.client.Response;

public class ReqTest {

    
    public static void main(String args[]) throws InterruptedException
    {

	String this_component_name;
	String resp_component_name1;
	String resp_component_name2;
	this_component_name = "FarmerApp5";
	resp_component_name1 = "AgroAdviseService1";
	resp_component_name2 = "AgroAdviseService2";

	// Create new CSBFactory
	CSBFactory factory;
	try
	{
	    factory = CSBFactory.getInstance();
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    return;
	}

	Session csb_session;
	try
	{
	    csb_session = factory.createSession();
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    return;
	}
	System.out.println("Created a client " + csb_session.getClientId());

	RequestManager request_manager1;
	try
	{
	    request_manager1 = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name1);
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    return;
	}

	System.out.println("Created RequestManager for " + resp_component_name1);

	RequestManager request_manager2;
	try
	{
	    request_manager2 = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name2);
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    return;
	}

	System.out.println("Created RequestManager for " + resp_component_name2);

	int loop = 0;
	long nsubm = 0;
	long nsubm_old = 0;
	long time_old = System.currentTimeMillis();
	int dt;
	long time;

	String query_attribute = "WateringAmountLiters";
	String crop_name = "wheat";
	String location = "Toulouse";
	int hum;


	while (true)
	{
	    loop++;
	    // Math.random is in [0,1), so hum is between 0 and 99.
	    hum = (int)(100.*Math.random());

	    SampleRequestObject request_object = new SampleRequestObject(query_attribute, crop_name, hum, location);
	    Response response = null;
	    RequestManager request_manager;
	    // Values 0 to 49 go to the first responder and 50 to 99 go to the second, which splits the
	    // load roughly in half.
	    if( hum < 50 )
		request_manager = request_manager1;
	    else
		request_manager = request_manager2;

	    Request request = request_manager.createRequest(request_object);
    	    try
	    {
	    	// The timeout is in milliseconds, matching the 5-second message printed below.
	    	response = request_manager.synchronousQuery(request, 5000);
	    }
	    catch (CSBException e)
	    {
	    	e.printStackTrace();
	    	continue;
	    }
	    // Counted whether or not a valid answer came back; a query that throws is not counted.
	    nsubm ++;	
	    // status -1: no response yet, 0: OK, 1: bad request, 2: processing failed
   	    if( response.getStatus() == Response.WAIT_TIMEOUT )
	    {
		System.out.println("No response received within 5 seconds");
	    }
	    else if( response.getStatus() == SampleResponseObject.OK )
	    {
	    	SampleResponseObject response_object = (SampleResponseObject )response.getResponseObject();
                // The responder echoes the humidity as its value, so any difference means a reply
                // was matched to the wrong request; the process exits.
                if (response_object.getValue() != hum)
		{
	            System.out.println("Bad response: " + response_object.getValue() + " " + hum);
		    System.exit(1);
		}	
            }
	    else if( response.getStatus() == SampleResponseObject.BAD_REQUEST )
	    {
	      System.out.println("Error in Advice response for request " + request.getRequestId() + " - Bad request: " + response.getStatusReason());
	    }
	    else if( response.getStatus() == SampleResponseObject.FAILED_TO_CREATE_ADVICE )
	    {
	      System.out.println("Error in Advice response for request " + request.getRequestId() + " - Failed to create advice: " + response.getStatusReason());
	    }

	    // The rate is checked every 100 requests and printed only after more than 5 seconds, for
	    // example 600 requests in 6000 ms gives 100 Msgs/sec.
	    if(( loop % 100) == 0 )
	    {
		time = System.currentTimeMillis();
		dt = (int)(time - time_old);
		if( dt > 5000 )
		{
		    System.out.println("SENT : " + nsubm + " requests. \n Submit rate: " + ((nsubm - nsubm_old)*1000)/dt +
			" Msgs/sec");
		    time_old = time;
		    nsubm_old = nsubm;
		}
	    }
	}

    }



}
