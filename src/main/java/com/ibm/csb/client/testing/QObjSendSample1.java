/*
 * Opens a session, creates or finds the queue named by the first argument, and sends ten object
 * messages through a queue sender, 100 ms apart. Acknowledgements and other queue events come back
 * to MyEventListener, which prints them. After the loop main pauses two seconds and closes the
 * session; any failure before or during sending prints a stack trace and returns.
 */
package com.ibm.csb.client.testing;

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

public class QObjSendSample1 {
  // Queue event listener
  static final class MyEventListener implements QueueEventListener  {
    String _queueName;
    
    public MyEventListener(String queue)
    {
      _queueName = queue;
    }
    public void onEvent(QueueEvent event)
    {
      // SND_MESSAGE_ACK events report a message number, printed as how far acks have reached;
      // every other type prints through the event's string form.
      if (event.getType() == EventType.SND_MESSAGE_ACK)
        System.out.println("QueueSender on " + _queueName + " GOT ack for messages up to " + event.getMessageNumber());
      else
        System.out.println(_queueName + " queue event = " + event);
    }
  }

  // Application main method
  public static void main(String[] args)
  {
    // A missing argument throws ArrayIndexOutOfBoundsException before any session exists.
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
      queue = client_session.createQueue(q_name, null);
    } catch (CSBException e) {
      e.printStackTrace();
      return;
    }
    System.out.println("Created/found Q " + q_name);

    //create queue sender
    QueueSender qs;
    try {
      qs = client_session.createQueueSender(queue, new MyEventListener(queue.getQueueName()), null);
    } catch (CSBException e) {
      e.printStackTrace();
      return;
    }

    //send some messages
    SampleMessage sm = new SampleMessage();
    Message message;
    // Pass i appends i, so the fourth message text ends in "#3" and carries int 3; the single
    // SampleMessage is reset every pass.
    String str = "Queue message from " + client_session.getClientId() + ". Message #";

    for (int i=0; i<10; i++) {
      sm.setText(str + i);
      sm.setInt(i);
      try {
        message = ObjectMessage.createObjectMessage(sm);
      } catch (CSBException e1) {
        e1.printStackTrace();
        return;
      }
      try {
        qs.send(message, 1000);
      } catch (CSBException e) {
        e.printStackTrace();
        // Returning here skips the final pause and the session close.
        return;
      }

      System.out.println("sent msg " + i);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    // wait a little for the ACKS to go through
    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    //done...    
    System.out.println("Done...");
    
    //close the session
    try {
      client_session.close();
    } catch (CSBException e) {
      e.printStackTrace();    
    }
  }
}
