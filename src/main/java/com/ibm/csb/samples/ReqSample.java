package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestManager;
import com.ibm.csbx.query.client.Response;

public class ReqSample {

    public static void main(String[] args) throws InterruptedException {
		CSBFactory factory;
		try {
			factory = CSBFactory.getInstance();
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		
		Session csb_session;
		try {
			csb_session = factory.createSession();
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Created a client " + csb_session.getClientId());
		
		// This programm requests information from the server responsible for  the AgroAdvise Query service.
	    String this_component_name = "FarmerApp5";
	    String resp_component_name = "AgroAdviseService";
	    
	    // Create a request manager for the exchange with the response service.
		RequestManager request_manager;
		try {
			request_manager = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name);
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Created RequestManager for " + resp_component_name);
		
	    // The query will be to obtain watering advice for my crop. Create an
	    // Application defined container, the application knows the structure of the payload
	    // to exchange with the response service.
		SampleRequestObject request_object = new SampleRequestObject("WateringAmountLiters", "wheat", 27, "Toulouse");
		
	    // Create a request from the container
		Request request = request_manager.createRequest(request_object);
		Response response = null;
		
	    try {
			response = request_manager.synchronousQuery(request, 5000);
		} catch (CSBException e) {
			e.printStackTrace();
			try {
				csb_session.close();
			} catch (CSBException e1) {
				e1.printStackTrace();
			}
			return;
		}
	    if(response.getStatus() == Response.WAIT_TIMEOUT)
	        System.out.println("No response received within 5 seconds");
	    else if(response.getStatus() == Response.ERROR_RESPONSE)
	        System.out.println("Error response. Reason: " + response.getStatusReason());
	    else if(response.getStatus() == SampleResponseObject.OK) {
	        SampleResponseObject response_object = (SampleResponseObject) response.getResponseObject();
	        System.out.println("Got Advice for " + request_object.getQueryAttribute() + ": " + response_object.getValue());
	    } else if(response.getStatus() == SampleResponseObject.BAD_REQUEST)
	        System.out.println("Error in Advice response for request " + request.getRequestId() + " - Bad request: " + response.getStatusReason());
	    else if(response.getStatus() == SampleResponseObject.FAILED_TO_CREATE_ADVICE)
	        System.out.println("Error in Advice response for request " + request.getRequestId() + " - Failed to create advice: " + response.getStatusReason());

		try {
			csb_session.close();
		} catch (CSBException e) {
			e.printStackTrace();
		}
	}

}
