/*
 * Connects to the default node, creates a PUBSUB monitoring consumer, listens on channel1, and
 * sends one monitoring request to group mon1. It then waits for the enter key before closing the
 * session. For each received channel message, the listener prints its length and sender. Because
 * main declares CSBException, a failure in session, consumer, receiver or request setup ends main
 * with that exception rather than a printed trace.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;
import com.ibm.csbx.monitor.client.MonConsumer;
import com.ibm.csbx.monitor.client.MonFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MonConsSample
{
	static final class MyMessageListener implements MessageListener
	{
		/**
		 * nmsg and size build up across calls but are never printed; only each message's own
		 * length and sender are shown.
		 */
		int      nmsg = 0;
		long     size = 0;
		String chanName;
		    
		MyMessageListener(String ch_name)
		{
		    chanName = ch_name;
		}

		@Override
		public void onMessage(Message msg)
		{
		    nmsg++;
		    size += msg.getLength();
		    System.out.println("Got message on chan " + this.chanName);
		    System.out.println(" Message length: " + msg.getLength() + " Sender: " + msg.getSenderName());
			}   
	}
    
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) throws CSBException
	{		
		// Get the CSB Factory instance
		CSBFactory factory;
		try { factory = CSBFactory.getInstance(); }
		catch (CSBException e)
		{ e.printStackTrace(); return; }

		// Connect to the default CSB Node
		Session client_session = factory.createSession();
		System.out.println("Created a client " + client_session.getClientId());

		//
		// Create PUBSUB Consumer
		//
		MonConsumer mc = MonFactory.createConsumer(client_session, MonFactory.Implementation.PUBSUB);
		System.out.println("Created PUBSUB MonConsumer");
        
		//
		// Create channel receiver on channel1
		//
		MyMessageListener m_list = new MyMessageListener("channel1");
		// The receiver is set up before the request is sent, so the listener is in place for any
		// reply on channel1.
		mc.createChannelReceiver("channel1", m_list, null);
        
		//
		// Build the request payload
		//
		SampleMessage sm = new SampleMessage();
		sm.setText("Request A");
            
		//
		// Send monitoring request to group mon1
		//
		mc.sendMonitoringRequestToGroup("mon1", ObjectMessage.createObjectMessage(sm));
		            
		System.out.println("When done, press <enter> key to stop the sample");        
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			    	    
		// Blocks until a line is entered. An IOException is swallowed, so the session is closed
		// either way.
		try   {   br.readLine();     }
		catch (IOException io)    {     	}
        	    
		System.out.println("Closing CSB session");
		try	{ client_session.close(); }
		catch (CSBException e)		{	    	e.printStackTrace();     	}
	}
}
