package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Session;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestListener;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseManager;

public class RespSample  {
	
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
		
		// Receive requests using the Response service, and send a response back
		// for <each> request. Note that the programm needs to be running to
		// respond to requests.
		String this_component_name = "AgroAdviseService";
		try {
			ResponseManager.getResponseManager(csb_session, this_component_name, new MyRequestListener());
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Started Response service");
    }
	
	static final class MyRequestListener extends RequestListener {
		public MyRequestListener() {
			super();
		}

		@Override
		public Response onRequest(Request request) {
			System.out.println("Got request from " + request.getSenderName() + ". Response to be sent to queue: " + request.getResponseQueueName());

			int water_amount;
			SampleRequestObject req_object = (SampleRequestObject) request.getRequestObject();
			if (req_object.getQueryAttribute().equals("WateringAmountLiters")) {
				// Make sure this is a crop we serve Advice for
				// <and is at the right location>
				if (req_object.getCropName().equals("wheat") && req_object.getLocation().equals("Toulouse")) {
					if ((req_object.getSoilHumidityPcnt() <= 100) && (req_object.getSoilHumidityPcnt() >= 0)) {
						// Ok - everything is fine. Generate the Advices and send them back
						water_amount = 3 * (100 - req_object.getSoilHumidityPcnt());

						// Create a response from our generated Advices,
						// signal success status

						SampleResponseObject resp_object = new SampleResponseObject(water_amount);

						Response response = createResponse(request, SampleResponseObject.OK, "OK", resp_object);
						return response;
					} else {
						// Bad percentage, return Bad Request status
						SampleResponseObject resp_object = new SampleResponseObject(-1);
						Response response = createResponse(request,
								SampleResponseObject.BAD_REQUEST,
								"Bad humidity value: "
										+ req_object.getSoilHumidityPcnt(),
								resp_object);
						return response;
					}

				} else {
					// This is not something we know how to generate advice for.
					// Return error status
					// with FAILED_TO_CREATE_ADVICE status code.
					SampleResponseObject resp_object = new SampleResponseObject(-1);
					Response response = createResponse(request,
							SampleResponseObject.FAILED_TO_CREATE_ADVICE,
							"Cant advise for " + req_object.getCropName()
									+ " at " + req_object.getLocation(),
							resp_object);
					return response;
				}
			} else {
				// Unknown request type, return Bad Request error status
				SampleResponseObject resp_object = new SampleResponseObject(-1);
				Response response = createResponse(request, SampleResponseObject.BAD_REQUEST, "Unknown attribute " + req_object.getQueryAttribute(), resp_object);
				return response;
			}

		}

	}


}
