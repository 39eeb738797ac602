/*
 * Subscribes to topic "topic1" and prints each received SampleMessage payload until the user
 * presses Enter. main creates the factory, session and topic in order and registers a
 * MyMessageListener. It then blocks on stdin while the listener handles incoming messages, and
 * closes the session once a line arrives.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csbx.client.ObjectMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SubObjSample {

	/**
	 * Keeps running totals across callbacks: nmsg counts messages and size sums their lengths in
	 * bytes.
	 */
	static final class MyMessageListener implements MessageListener {
		int nmsg = 0;
		long size = 0;
		String topicName;

		MyMessageListener(String t_name) {
			topicName = t_name;
		}

		@Override
		public void onMessage(Message msg) {
			// Both totals are updated before decoding, so a message whose payload cannot be read
			// still counts, but its totals line is not printed.
			nmsg++;
			size = size + msg.getLength();
			System.out.println("Got message on Topic " + topicName
					+ " From client: " + msg.getSenderName());
			System.out.println("Message number in publishing client stream: "
					+ msg.getMessageNumber());
			SampleMessage sm;
			try {
				// The payload must deserialize to a SampleMessage for this cast to succeed.
				sm = (SampleMessage) ObjectMessage.getObject(msg);
			} catch (CSBException e) {
				e.printStackTrace();
				return;
			}
			System.out.println("Message textField: " + sm.getTextField());
			System.out.println("Message intField: " + sm.getIntField());

			System.out.println(nmsg + " MESSAGES Received, total size " + size
					+ " B");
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

		// Now create topic
		Topic topic;
		try {
			topic = client_session.createTopic("topic1", null);
		} catch (CSBException e) {
			e.printStackTrace();
			return;
		}

		// Create a subscriber on this topic
		MyMessageListener m_list = new MyMessageListener(topic.getTopicName());
		try {
			// A failed subscription is only printed; the sample still waits for Enter and then
			// closes the session.
			client_session.createTopicSubscriber(topic, m_list, null, null);
			System.out.println("Created topic subscriber on "
					+ topic.getTopicName());
		} catch (CSBException e) {
			e.printStackTrace();
		}

		System.out
				.println("When done, press <enter> key to stop the sample");

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		try {
			// Any line, end of input, or a read error ends the wait.
			br.readLine(); // Just wait for key to come in
		} catch (IOException e) {
		}

		System.out.println("Closing CSB session");
		try {
			client_session.close();
		} catch (CSBException e) {
			e.printStackTrace();
		}

	}
}
