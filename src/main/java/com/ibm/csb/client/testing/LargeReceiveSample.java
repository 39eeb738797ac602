/*
 * Connects to a node, creates or finds queue1, and attaches a receiver that starts at the oldest
 * queued message and hands each message to a listener. The listener deserializes each message back
 * into a SampleMessage and prints its fields, along with running totals of messages and bytes
 * received. main returns once the receiver exists and does not close the session, which leaves
 * delivery to the listener.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueuePosition;
import com.ibm.csb.client.QueueReceiver;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;

public class LargeReceiveSample
{
    static final class MyMessageListener implements MessageListener
    {
        /**
         * These are running totals across all messages for this listener: the count and the sum of
         * getLength() in bytes. For example, messages of 1000 and 500 bytes give nmsg 2 and size
         * 1500.
         */
        int nmsg = 0;
        long size = 0;
        String queueName;
        
        MyMessageListener(String q_name)
        {
            queueName = q_name;
        }
        
        @Override
        public void onMessage(Message msg)
        {
            // The totals are updated before deserialization, so a message that fails getObject
            // still counts toward nmsg and size but prints no fields.
            nmsg++;
            size += msg.getLength();
            System.out.println("Got message from Queue " + this.queueName);
            SampleMessage sm = null;
            try
            {
                // The cast assumes every message on queue1 was built from a SampleMessage, as
                // LargeSendSample builds them. Any other object type would raise
                // ClassCastException.
                sm = (SampleMessage)ObjectMessage.getObject(msg);
            }
            catch (CSBException e)
            {
                e.printStackTrace();
                return;
            }
            System.out.println("Message textField: " + sm.getTextField());
            System.out.println("Message intField: " + sm.getIntField());
            System.out.println("Message payload length: " + sm.getByteArray().length);
            System.out.println(nmsg + " MESSAGES Received, total size " + size + " B");
        }   
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static void main(String[] args) throws InterruptedException
    {
        if (args.length != 2)
        {
            System.out.println("Usage: QObjReceiveSample coord_address");
            return;
        }
        String node_address = args[0];
        int    node_port    = Integer.parseInt(args[1]);

        // Get the CSB Factory instance
        CSBFactory factory = null;
        try
        {
            factory = CSBFactory.getInstance();
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        
        Session client_session = null;
        
        // Connect to CSB node
        try
        {
            client_session = factory.createSession(node_address, node_port, null);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        
        System.out.println("Created a client " + client_session.getClientId());
        
        // create/find queue queue1
        Queue queue = null;
        try
        {
            queue = client_session.createQueue("queue1", null);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        
        System.out.println("Created/Found Q queue1");
        
        // The listener is created first so it can be passed to the receiver. The receiver is
        // positioned at OLDEST with offset 0, so messages already waiting in queue1 are delivered
        // as well.
        MyMessageListener m_list = new MyMessageListener("queue1");
        
        // create receiver on queue1 at oldest msg
        try
        {
            // no need for a specific DeliveryAssurance property
            client_session.createQueueReceiver(queue, m_list, QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0), null, null);
        }
        catch (CSBException e)
        {
            // A failure to create the receiver is only printed, and main returns either way.
            e.printStackTrace();
        }
    }
}
