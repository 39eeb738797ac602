/*
 * Consumes object messages from queue1, which is created or found under that name, using a start
 * position built from the OLDEST reference. Each message's fields are printed with a running count
 * and byte total. main opens a session, gets the queue and attaches a receiver with a message
 * listener and a queue event listener. It then blocks on standard input and closes the session
 * once Enter is pressed. The event listener prints acknowledgements and session suspend and resume
 * events.
 */
package com.ibm.csb.samples;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.EventType;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.QueueEventListener;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Receives messages from a queue and counts them.
 */

public class QObjReceiveSample {

    static final class MyEventListener implements QueueEventListener {
        String _queueName;

        public MyEventListener(String queue) {
            _queueName = queue;
        }

        public void onEvent(QueueEvent event) {
            // SND_MESSAGE_ACK carries the number up to which sent messages are acknowledged; any
            // type not matched here falls through to a generic print.
            if (event.getType() ==  EventType.SND_MESSAGE_ACK) {
                    System.out.println("QueueSender on "+ _queueName+" GOT ack for messages up to "+event.getMessageNumber());
            } 
            else if (event.getType() == EventType.SESSION_SUSPENDED) {
                System.out.println("Session suspended. CSB Node is disconnected from Coordinator");
            }
            else if (event.getType() == EventType.SESSION_RESUMED) {
                System.out.println("Session resumed. Feel free to send messages again");
            }
            else 
                System.out.println(_queueName+" queue event = " + event);
        }
    }

    static final class MyMessageListener implements MessageListener {
        int nmsg = 0;
        long size = 0;
        String queueName;
        MyMessageListener(String q_name) {
            this.queueName = q_name;
        }
        public void onMessage(Message msg) {
            // Counting happens before decoding, so a message whose payload cannot be read is still
            // included in nmsg and size and is then skipped.
            nmsg ++;
            size += msg.getLength();
            System.out.println("Got message from Queue "+queueName);

            SampleMessage sm;
            try {
                sm = (SampleMessage) ObjectMessage.getObject(msg);
            } catch (CSBException e1) {
                e1.printStackTrace();
                return;
            }
            System.out.println("Message textField: "+sm.getTextField());
            System.out.println("Message intField: "+sm.getIntField());
            // size is a plain sum of message lengths, printed in bytes without scaling.
            System.out.println(nmsg +" MESSAGES Received, total size "+ size +" B");
        }
    }
    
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

        Queue queue;
        try {
            queue = client_session.createQueue("queue1", null);
        } catch (CSBException e1) {
            e1.printStackTrace();
            return;
        }
        System.out.println("Created/Found Q queue1");
        MyMessageListener m_list = new MyMessageListener(queue.getQueueName());
       
        try {
            // The start position is built from reference OLDEST with offset 0.
            client_session.createQueueReceiver(queue, m_list, QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0),
                    new MyEventListener(queue.getQueueName()), null);
        } catch (CSBException e) {
            // A receiver failure is only printed; main still waits for Enter and then closes the
            // session.
            e.printStackTrace();
        }
        
        System.out.println("Created queue receiver on "+queue.getQueueName());

        System.out.println("When done, press <enter> key to stop the sample");

        BufferedReader br;
        br = new BufferedReader(new InputStreamReader(System.in));
        try {
            // Blocks main until a line is entered, which keeps the session open while messages
            // arrive through listener callbacks. An IOException is ignored, so the session still
            // gets closed.
            br.readLine();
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
