/*
 * Publishes ten object messages to topic1 and exits. It opens a session and creates the topic and
 * a publisher whose events are printed under the client id. For each index it fills a reused
 * SampleMessage with text and number, builds a new message from it, publishes that message and
 * pauses 100 ms. At the end it closes the session. Any CSB failure prints its stack trace and
 * returns from main, which skips the close.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;
import com.ibm.csbx.client.ObjectMessage;

/**
 * Publishes 10 messages in a row to a topic and then quits. 
 */

public class PubObjSample {

    public static void main(String[] args) {
        CSBFactory factory;

        try {
            factory = CSBFactory.getInstance();
        } catch (CSBException e1) {
            e1.printStackTrace();
            return;
        }

        Session client_session;
        try {
            client_session = factory.createSession();
        } catch (CSBException e1) {
            e1.printStackTrace();
            return;
        }
        System.out.println("Created a client " + client_session.getClientId());

        Topic topic;
        try {
            topic = client_session.createTopic("topic1", null);
        } catch (CSBException e1) {
            e1.printStackTrace();
            return;
        }

        TopicPublisher tp;
        try {
            // Tagging events with the client id shows which client each printed event belongs to.
            tp = client_session.createTopicPublisher(topic, new PrintOnlyPubSubEventListener(client_session.getClientId()), null);
        } catch (CSBException e1) {
            e1.printStackTrace();
            return;
        }
        SampleMessage sm = new SampleMessage();
        String str = "Pubsub message from " + client_session.getClientId() + ". Message #";
        for (int i=0; i<10; i++) { 
            sm.setText(str + i);
            sm.setInt(i);

            Message message;
            try {
                // A new message is built on each pass, after the fields for that index have been
                // set.
                message = ObjectMessage.createObjectMessage(sm);
            } catch (CSBException e) {
                e.printStackTrace();
                return;
            }
            try {
                tp.publish(message);
            } catch (CSBException e) {
                e.printStackTrace();
                return;
            }
            System.out.println("sent msg "+i);
            try {
                // An interrupted pause is only printed, and the loop carries on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Done...");

        try {
            client_session.close();
        } catch (CSBException e) {
            e.printStackTrace();
        }
        
    }
}
