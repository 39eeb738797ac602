/*
 * Opens a session, creates or finds the queue named by the first argument, and attaches a receiver
 * positioned at the oldest end of the queue. Deliveries go to MyMessageListener, which prints each
 * one and keeps a running count and byte total. main then blocks on standard input until enter is
 * pressed, then closes the session.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class QObjReceiveSample1
{
  // Message event listener
  static final class MyMessageListener implements MessageListener
  {
    /**
     * nmsg and size accumulate over all deliveries; size sums getLength, so messages of 10, 20 and
     * 5 bytes give 35.
     */
    int nmsg = 0;
    long size = 0;
    String queueName;
    
    MyMessageListener(String q_name)
    {
      queueName = q_name;
    }
    
    // Called when a message is delivered
    public void onMessage(Message msg)
    {
      nmsg++;
      size += msg.getLength();
      System.out.println("Got message from Queue " + queueName);
      System.out.println(" Message length: " + msg.getLength() + " Sender: " + msg.getSenderName());
    }
  }

  // Main method declaration
  public static void main(final String[] args)
  {
    // With no argument this throws ArrayIndexOutOfBoundsException before any session is opened.
    String q_name = args[0];
    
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

    //create queue
    Queue queue;
    try {
      queue = client_session.createQueue(q_name,null);
    } catch (CSBException e1) {
      e1.printStackTrace();
      return; 
    }
    System.out.println("Created/Found Q " + q_name);

    //create queue receiver
    MyMessageListener m_list = new MyMessageListener(queue.getQueueName());
    try {
      // here's our start position in the queue - from the oldest
      QueuePosition start = QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0);

      client_session.createQueueReceiver(queue, m_list, start, null, null);
      System.out.println("Created queue receiver on " + queue.getQueueName());
    } catch (CSBException e) {
      // A failed receiver is only reported; the sample still waits for enter and closes the
      // session.
      e.printStackTrace();
    }

    // wait for input - when user input, stop this sample
    System.out.println("When done, press <enter> key to stop the sample");
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    try {
      // Keeps main blocked while deliveries reach the listener; an IOException or end of input
      // just moves on to closing.
      br.readLine();
    } catch (IOException ioe) {
    }

    //close the session
    System.out.println("Closing CSB session");
    try {
    client_session.close();
  } catch (CSBException e) {
    e.printStackTrace();
  }

  }
}
