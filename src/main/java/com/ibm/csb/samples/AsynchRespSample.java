/*
 * Runs the responder side of the advice exchange. A request listener hands each incoming request
 * to main through a shared vector, using wait/notify. main blocks until the first request arrives
 * and takes it. From then on it loops forever, sleeping 10 seconds and sending a newly computed
 * response to that same request. produceResponse chooses the status from the query attribute,
 * crop, location and soil humidity.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestListener;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseManager;

import java.util.Vector;

/**
 * Sample CSB asynchronous Response server for the AsynchReqSample example (AsynchReqSample.java). 
 */
public class AsynchRespSample {

  /**
   * Handoff between the listener callback and main; the vector's own monitor guards both the
   * add/notify step and the wait loop.
   */
  static Vector<Request> pendingRequests = new Vector<Request>();

  static final class MyRequestListener extends RequestListener {

    public Response onRequest(Request request) {
      System.out.println("Got request from " + request.getSenderName() + ". Response to be sent to queue: "
          + request.getResponseQueueName());

      // notify must be called while holding the vector's monitor. Adding under that same lock
      // means main cannot test isEmpty and then miss this signal.
      synchronized (pendingRequests) {
        pendingRequests.add(request);
        pendingRequests.notify();
      }

      // since we're operating in asynchronous communication mode, return null in the synchronized implementation 
      return null;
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

    String this_component_name = "AgroAdviseService";

    ResponseManager response_manager;
    try {
      response_manager = ResponseManager.getResponseManager(csb_session, this_component_name, new MyRequestListener());
    }
    catch (CSBException e) {
      e.printStackTrace();
      return;
    }

    System.out.println("Started Response service. Waiting for requests...");

    synchronized (pendingRequests) {
      // Waiting in a loop covers a request that arrived before main got here, in which case no
      // wait happens, and any wakeup that finds the vector still empty.
      while (pendingRequests.isEmpty()) {
        pendingRequests.wait();
      }
    }

    // Only this first request is ever removed; requests that arrive later stay in the vector.
    Request request = pendingRequests.remove(0);

    while (true) {

      // produce a response. spend some time to do so to emulate server work
      Thread.sleep(10000);

      // A new Response is built on every pass, so the random watering amount can differ between
      // responses to the same request.
      Response response = produceResponse(response_manager, request);

      try {
        response_manager.sendAsynchronousResponse(response);
      } catch (CSBException e) {
        e.printStackTrace();
      }

      System.out.println("Sent a new response to request " + request.getRequestId());
    }
  }

  private static Response produceResponse(ResponseManager response_manager, Request request) {

    SampleRequestObject req_object = (SampleRequestObject) request.getRequestObject();

    if (req_object.getQueryAttribute().equals("WateringAmountLiters")) {

      if (req_object.getCropName().equals("wheat") && req_object.getLocation().equals("Toulouse")) {
        // valid business logic parameters

        if (req_object.getSoilHumidityPcnt() > 100 || req_object.getSoilHumidityPcnt() < 0) {
          // Humidity outside 0 to 100 is rejected as a bad request.
          SampleResponseObject resp_object = new SampleResponseObject(-1); // not a relevant value

          Response response = response_manager.createResponse(request,
                                               SampleResponseObject.BAD_REQUEST,
                                               "Bad humidity value: " + req_object.getSoilHumidityPcnt(),
                                               resp_object);
          return response;
        }
        // else all is OK
        int water_amount = (int) (Math.random() * (100 - req_object.getSoilHumidityPcnt()));
        // The amount is a random value below 100 minus humidity, truncated: humidity 27 gives
        // Math.random() * 73, so 0 to 72.
        SampleResponseObject resp_object = new SampleResponseObject(water_amount);

        Response response = response_manager.createResponse(request,
                                             SampleResponseObject.OK,
                                             "OK",
                                             resp_object);
        return response;
      }
      else { // unsupported operation 

        SampleResponseObject resp_object = new SampleResponseObject(-1);

        // A known attribute with any other crop or location gives FAILED_TO_CREATE_ADVICE.
        Response response = response_manager.createResponse(request,
                        SampleResponseObject.FAILED_TO_CREATE_ADVICE,
                        "Cant advise for " + req_object.getCropName() + " at " + req_object.getLocation(),
                        resp_object);
        return response;
      }
    }
    else {
      // unsupported request 

      SampleResponseObject resp_object = new SampleResponseObject(-1);
      // Any attribute other than WateringAmountLiters gives BAD_REQUEST.
      Response response = response_manager.createResponse(request,
                      SampleResponseObject.BAD_REQUEST,
                      "Unknown attribute " + req_object.getQueryAttribute(),
                      resp_object);
      return response;
    }
  }

}
