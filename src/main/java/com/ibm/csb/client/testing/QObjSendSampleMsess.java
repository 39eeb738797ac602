/*
 * Repeats the single-session send five times, each pass opening its own session, creating or
 * finding the same queue and a sender on it, and sending ten object messages 100 ms apart, fifty
 * in total. Every session is kept in a vector so all stay open until the end, when main pauses two
 * seconds and closes each one. queue and qs are reassigned each pass, so only the latest sender
 * stays referenced.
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

import java.util.Vector;

public class QObjSendSampleMsess {
  // Queue event listener
  static final class MyEventListener implements QueueEventListener  {
    String _queueName;
    
    public MyEventListener(String queue)
    {
      _queueName = queue;
    }
    public void onEvent(QueueEvent event)
    {
      // Each sender gets its own listener instance, but all carry the same queue name, so the
      // printed lines do not show which session's sender they came from.
      if (event.getType() == EventType.SND_MESSAGE_ACK)
        System.out.println("QueueSender on " + _queueName + " GOT ack for messages up to " + event.getMessageNumber());
      else
        System.out.println(_queueName + " queue event = " + event);
    }
  }

  // Application main method
  public static void main(String[] args)
  {
    String q_name = args[0];
    Queue queue;
    QueueSender qs;
    Vector<Session> sessions = new Vector<Session>();
    
    // Each pass opens a new session and sender; the five sessions are closed at the end.
    for (int sess=0; sess<5; sess++) {
      //create a session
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
      // Stored right after creation so the closing loop at the end reaches every session opened.
      sessions.add(client_session);
  
      //create queue
      try {
        queue = client_session.createQueue(q_name, null);
      } catch (CSBException e) {
        e.printStackTrace();
        return;
      }
      System.out.println("Created/found Q " + q_name);
  
      //create queue sender
      try {
        qs = client_session.createQueueSender(queue, new MyEventListener(queue.getQueueName()), null);
      } catch (CSBException e) {
        e.printStackTrace();
        return;
      }
  
      //send some messages
      SampleMessage sm = new SampleMessage();
      Message message;
      // Numbering restarts at 0 in every session, so each session sends #0 to #9 and messages are
      // told apart by client id.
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
          return;
        }
  
        System.out.println("sent msg " + i);
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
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
    // A failing close is printed and the loop continues, so one bad session does not stop the
    // others from closing.
    for (Session s : sessions) {
      try {
        s.close();
      } catch (CSBException e) {
        e.printStackTrace();
      }
    }
  }
}
