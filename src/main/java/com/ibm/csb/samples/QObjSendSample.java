/*
 * Sends serialized SampleMessage payloads to queue "queue1", one per Enter key press, until the
 * user types quit or input ends. Setup runs in a fixed order, and each step needs the previous
 * step's result: factory, then session, then queue, then a QueueSender bound to a MyEventListener
 * that prints acks and session suspend and resume notices. Each pass of the loop refills one
 * SampleMessage instance, wraps it, sends it, and then reads stdin to decide whether to continue.
 * A failed wrap or send leaves the loop and closes the session.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.EventType;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.QueueEventListener;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class QObjSendSample {

	/**
	 * Receives asynchronous events for the sender; the stored queue name is used only to label the
	 * printed lines.
	 */
	static final class MyEventListener implements QueueEventListener {

	    String _queueName;

	    public MyEventListener(String queue) {
	        _queueName = queue;
	    }

	    @Override
	    public void onEvent(QueueEvent event) {
	        // An ack carries a message number, and the printed text treats it as covering every
	        // message up to that number.
	        if(event.getType() == EventType.SND_MESSAGE_ACK) {
	            System.out.println("QueueSender on " + _queueName + " GOT ack for messages up to " + event.getMessageNumber());
	        } else if(event.getType() == EventType.SESSION_SUSPENDED) {
	            System.out.println("Session suspended. CSB Node is disconnected from Coordinator");
	            System.out.println("Dont send messages, wait for session resumption");
	        } else if(event.getType() == EventType.SESSION_RESUMED) {
	            System.out.println("Session resumed. Feel free to send messages again");
	        } else
	            System.out.println(_queueName + " queue event = " + event);
	    }
	}


	public static void main(String[] args) {
        CSBFactory factory;
		try {
			factory = CSBFactory.getInstance();
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		
		Session client_session;
		try {
			client_session = factory.createSession();
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Created a client " + client_session.getClientId());
		
        // Make sure the Q exist
		Queue queue;
		try {
			queue = client_session.createQueue("queue1", null);
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Created/found Q " + "queue1");

	    QueueSender queue_sender;
		try {
			queue_sender = client_session.createQueueSender(queue, new MyEventListener(queue.getQueueName()), null);
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}

	// Now send messages until user chooses to quit
	    SampleMessage sample_message  = new SampleMessage();
	    String message_prefix = "Queue message from " + client_session.getClientId() + ". Message #";
	    int message_number = 0;
	    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    // The number starts at 0 and goes up only after a successful send, so the first message
	    // carries text ending in "#0" and the int 0.
	    while(true) {
	        // Create the message with some payload
	    	sample_message.setText(message_prefix + message_number);
	    	sample_message.setInt(message_number);
	        Message message;
			try {
				message = ObjectMessage.createObjectMessage(sample_message);
			} catch (CSBException e1) {
				e1.printStackTrace();
				break;
			}

	        // Send message with 10 minutes persistence.
	        // Expect an ack for this msg on Queue queue
	        try {
				queue_sender.send(message, 600000L);
			} catch (CSBException e) {
				e.printStackTrace();
				break;
			}
	        System.out.println("sent msg " + message_number);
	        message_number++;
	        System.out.println("Press <enter> key to send next message. Write 'quit', then <enter>, to stop the sample");
	        

	        try {
	            // The compare ignores case, so "QUIT" or "Quit" also stops the sample; any other
	            // line, including an empty one, sends the next message.
	            String input = br.readLine();
	            // End of input is treated like 'quit'
	            if(input == null || input.equalsIgnoreCase("quit")) {
	                System.out.println("Done...");
					try {
						client_session.close();
					} catch (CSBException e) {
						e.printStackTrace();
					}
					return;
	            }
	        } catch (IOException e) {
	          // A read error skips the quit check and loops back, so another message is sent
	          // without waiting for the user.
	          continue;
	        }
	    }
		// Reached only through a break after a failed wrap or send; the quit path closes the
		// session itself and returns.
		try {
			client_session.close();
		} catch (CSBException e) {
			e.printStackTrace();
		}
	}
}
