/*
 * Sends one asynchronous advice query from component FarmerApp5 to AgroAdviseService and handles
 * the answer in a listener. main creates a session, gets a RequestManager for that pair of
 * components and registers the listener. It then records the request in a shared table, arms a
 * 5000 ms response timer, sends the query and returns. When a response arrives, the listener looks
 * the request up by its id to print which attribute the advice is for.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestManager;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseListener;

import java.util.Hashtable;

/**
 * Sample CSB asynchronous Request client for the AsynchRespSample example (AsynchRespSample.java).
 */
public class AsynchReqSample {
  /**
   * Maps request id to request, so the listener can recover the original request object for a
   * response.
   */
  static Hashtable<String, Request> myRequests = new Hashtable<String, Request>();

  static final class MyResponseListener implements ResponseListener {

    private String respondingComponentName;

    MyResponseListener(String responder) {
      this.respondingComponentName = responder;
    }

    @Override
    public void onResponse(Response response) {
      // The timeout status comes from the 5000 ms timer armed in main, which is why the printed
      // text says 5 seconds.
      if (response.getStatus() == Response.WAIT_TIMEOUT) {
        System.out.println("No response received within 5 seconds");
      }
      else if (response.getStatus() == SampleResponseObject.OK) {
        SampleResponseObject response_object = (SampleResponseObject) response.getResponseObject();
        // Depends on main having stored this request in the table before the query was sent.
        Request request = myRequests.get(response.getRequestId());
        SampleRequestObject srq_object = (SampleRequestObject) request.getRequestObject();
        System.out.println("Got Advice for " + srq_object.getQueryAttribute() + ": " + response_object.getValue());
      }
      else if (response.getStatus() == SampleResponseObject.BAD_REQUEST) {
        System.out.println("Error in Advice response for request " + response.getRequestId() + " - Bad request: " 
            + response.getStatusReason());
      }
      else if (response.getStatus() == SampleResponseObject.FAILED_TO_CREATE_ADVICE) {
        System.out.println("Error in Advice response for request " + response.getRequestId() 
            + " - Failed to create advice: " + response.getStatusReason());
      }
    }

  }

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

    String this_component_name = "FarmerApp5";
    String resp_component_name = "AgroAdviseService";

    RequestManager request_manager;
    try {
      request_manager = RequestManager.getRequestManager(csb_session, this_component_name, resp_component_name);
    } catch (CSBException e) {
      e.printStackTrace();
      return;
    }

    // Registered before any query is sent.
    request_manager.setAsynchronousResponseListener(new MyResponseListener(resp_component_name));

    System.out.println("Created RequestManager for " + resp_component_name);

    SampleRequestObject request_object = new SampleRequestObject("WateringAmountLiters",
        "wheat", 27, "Toulouse");

    Request request = request_manager.createRequest(request_object);

    // Stored before the query is sent, so even an early response finds its entry.
    myRequests.put(request.getRequestId(), request);

    try {
      // A failure to arm the timer is only printed; the query is still sent.
      request_manager.setResponseTimer(request, 5000);
    } catch (CSBException e1) {
      e1.printStackTrace();
    }

    try {
      request_manager.asynchronousQuery(request);
    } catch (CSBException e) {
      e.printStackTrace();
    }

    System.out.println("Sent asynchronous request");

  }

}
