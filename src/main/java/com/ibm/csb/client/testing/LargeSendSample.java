/*
 * Connects to a node, creates or finds queue1 with a sender, and sends ten serialized
 * SampleMessage objects, each carrying a 1,000,000-byte array, 100 ms apart and with a ten-minute
 * expiry. Any failure while building or sending a message returns at once without closing the
 * session. After a full run, the session is closed.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Queue;
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;

public class LargeSendSample
{
    public static void main(String[] args) throws InterruptedException
    {
        // The address and port are read from the first two arguments. With fewer arguments, the
        // array index throws ArrayIndexOutOfBoundsException.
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
 
        // create queue for messages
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
        
        System.out.println("Created/found Q queue1");
        
        // create queue sender
        QueueSender qs = null;
        try
        {
            // Queue events for this sender go to a listener that prints them under the queue name.
            qs = client_session.createQueueSender(queue, new PrintOnlyQueueEventListener(queue.getQueueName()), null);
        }
        catch (CSBException e)
        {
            e.printStackTrace();
            return;
        }
        
        // send some messages to queue
        SampleMessage sm = new SampleMessage();
        // One SampleMessage is reused, and its text, int and array are reset on each pass before
        // it is serialized. For example, pass 3 carries text ending "Message #3", int 3, and a new
        // zero-filled array of 1,000,000 bytes.
        String str = "Queue message from " + client_session.getClientId() + ". Message #";
        
        for (int i = 0; i < 10; i++)
        {
            sm.setText(str + i);
            sm.setInt(i);
            sm.setByteArray(new byte[1000000]);
            
            // first create message
            // object must be serializable
            Message message = null;
            try
            {
                message = ObjectMessage.createObjectMessage(sm);
            }
            catch (CSBException e)
            {
                e.printStackTrace();
                return;
            }
            
            // send message (expiry is 10 minutes)
            try
            {
                // 600000 ms is the 10-minute expiry. A send failure ends main without closing the
                // session.
                qs.send(message, 600000);
            }
            catch (CSBException e)
            {
                e.printStackTrace();
                return;
            }
            System.out.println("sent msg " + i);
            Thread.sleep(100);
        }
        
        System.out.println("Done...");
        try
        {
            client_session.close();
        }
        catch (CSBException e)
        {
            e.printStackTrace();
        }
    }
}
