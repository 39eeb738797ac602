package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;
import com.ibm.csb.samples.PrintOnlyPubSubEventListener;

import java.util.Properties;

public class ClientTesting
{
    public static void main(String[] args)
    {
        // Instance i gets admin port basePort + i and domain port basePort + 100 + i. With
        // instanceNum 1 only i = 0 runs, which gives 43210 and 43310.
        int basePort = 43210;
        int instanceNum = 1;
        Session[] client_sessions = new Session[instanceNum];
        
        System.out.println("started...");
        
        CSBFactory factory = null;
        try
        {
        	factory = CSBFactory.getInstance();
        }
        catch (CSBException e1)
        {
        	e1.printStackTrace();
        	return;
        }

        // One Properties object serves every session, and the two port keys are overwritten before
        // each createSession call.
        Properties prop = new Properties();
        prop.setProperty("DomainName", "TestDomain");
        
        String server_address = "127.0.0.1";
        int server_port = 9123;
        
        for (int i = 0; i < instanceNum; i++)
        {
            int adm_port = basePort + i;
            int dom_port = basePort + 100 + i;
            
            prop.setProperty("NodeAdminPort", "" + adm_port);
            prop.setProperty("NodeDomainPort", "" + dom_port);
            
            try
            {
            	client_sessions[i] = factory.createSession(server_address, server_port, prop);
            }
            catch (CSBException e)
            {
                e.printStackTrace();
                return;
            }
            System.out.println("Created  client  number " + i);
        }

        // sleep for 5 seconds (let server setup connection)
        try
        {
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        // create topic for messages
        Topic topic1 = null;
		try
		{
			// Everything from here on uses client_sessions[0], so any further sessions would only
			// connect and later close.
			topic1 = client_sessions[0].createTopic("AAA", null);
		}
		catch (CSBException e1)
		{
			e1.printStackTrace();
	        return;
		}
		System.out.println("Created topic: " + topic1.getTopicName());
				
        // create subscriber
        try
        {
			// The subscriber and the publisher sit on the same session and topic, so this client
			// receives its own published messages through PrintOnlyMessageListener.
			client_sessions[0].createTopicSubscriber(topic1, new PrintOnlyMessageListener(client_sessions[0].getClientId()), new PrintOnlyPubSubEventListener(client_sessions[0].getClientId()), null);
		}
		catch (CSBException e)
		{
			e.printStackTrace();
	        return;
		}
        System.out.println("Created Topic Receiver");

        // create topic for message
        Topic topic2 = null;
		try
		{
			topic2 = client_sessions[0].createTopic("BBB", null);
		}
		catch (CSBException e)
		{
			e.printStackTrace();
	        return;
		}
		System.out.println("Created Topic: " + topic2.getTopicName());
        
        // create publisher
        TopicPublisher tp1 = null;
		try
		{
			tp1 = client_sessions[0].createTopicPublisher(topic1, new PrintOnlyPubSubEventListener(client_sessions[0].getClientId()), null);
		}
		catch (CSBException e)
		{
			e.printStackTrace();
	        return;
		}		
		System.out.println("Created Topic publisher: " + tp1.getStreamID().toString());

        // sleep for 5 seconds (let subscribers get updates)
        try
        {
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        // publish some messages on the topic
        Message message = factory.createMessage();
        String str = "Test message #";
        
        for (int i = 0; i < 10; i++)
        {
            message.setBuffer((str + i).getBytes());
            try
			{
				tp1.publish(message);
			}
			catch (CSBException e)
			{
				e.printStackTrace();
		        // A publish failure stops publishing; the sessions are still closed at the end.
		        break;
			}
            System.out.println("sent msg " + i);
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        // sleep for 10 seconds (let clients receive all messages)
        try
        {
            Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        System.out.println("Done...");
        
        // close client sessions
        for (int i = 0; i < instanceNum; i++)
        {
			// Each close is tried on its own, so a session that fails to close does not stop the
			// others from closing.
			try
			{
				client_sessions[i].close();
			}
			catch (CSBException e)
			{
				e.printStackTrace();
			}
			System.out.println("Closed  client  number " + i);
        }
    }
}
