/*
 * Registers a request handler under the component name given as the first argument, and main
 * returns once registration succeeds. Requesters such as ReqTest address this name. The handler
 * answers each watering query with a status and a SampleResponseObject.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestListener;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseManager;

public class RespTest {

   

    static final class MyRequestListener extends RequestListener
    {
	/**
	 * The checks run in this order: the attribute, then the crop and location, then the humidity
	 * range 0 to 100 inclusive. For example, humidity 42 returns OK with value 42, and 150 returns
	 * BAD_REQUEST with the reason "Bad humidity value: 150"; every error reply carries the value
	 * -1.
	 */
	public Response onRequest(Request request)
	{
	    // A request object of any other type would throw ClassCastException here.
	    SampleRequestObject req_object = (SampleRequestObject)request.getRequestObject();
	    
	    if( req_object.getQueryAttribute().equals("WateringAmountLiters") )
	    {
		if( req_object.getCropName().equals("wheat") && req_object.getLocation().equals("Toulouse"))
		{
		   if( req_object.getSoilHumidityPcnt() <= 100 && req_object.getSoilHumidityPcnt() >= 0 )
		    {
			int water_amount = req_object.getSoilHumidityPcnt();
			SampleResponseObject resp_object = new SampleResponseObject(water_amount);
			Response response = this.createResponse(request, SampleResponseObject.OK, "OK", resp_object);
			return(response);
		    }
		    else
		    {
			SampleResponseObject resp_object = new SampleResponseObject(-1);
			Response response = this.createResponse(request, SampleResponseObject.BAD_REQUEST, 
			"Bad humidity value: " + req_object.getSoilHumidityPcnt(), resp_object);
			return(response);
		    }
		}
		else
		{
		    SampleResponseObject resp_object = new SampleResponseObject(-1);
		    Response response = this.createResponse(request, SampleResponseObject.FAILED_TO_CREATE_ADVICE, 
			"Cant advise for " + req_object.getCropName() + " at " + req_object.getLocation(), resp_object);
		    return(response);
		}
	    }
	    else
	    {
		SampleResponseObject resp_object = new SampleResponseObject(-1);
		Response response = this.createResponse(request, SampleResponseObject.BAD_REQUEST, 
		    "Unknown attribute " + req_object.getQueryAttribute(), resp_object);
		return(response);
	    }	 
	}
    }

    public static void main(String args[]) throws InterruptedException {

	String this_component_name;
	this_component_name = args[0];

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

	try
	{
	    ResponseManager.getResponseManager(csb_session, this_component_name, new MyRequestListener());
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    return;
	}

	System.out.println("Started Response service on " + this_component_name);

    }



}
