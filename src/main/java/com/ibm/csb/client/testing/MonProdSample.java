/*
 * Runs a monitor producer over a client session. It registers a listener for monitor requests,
 * opens a channel sender and waits until the first request sets the shared got_request flag. It
 * then sends ten object messages on the channel 100 ms apart, pauses two seconds and closes the
 * session. A failure getting the factory or session prints a stack trace and returns; a
 * CSBException from the producer calls propagates out of main.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Event;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;
import com.ibm.csbx.monitor.client.MonChannelSender;
import com.ibm.csbx.monitor.client.MonEventListener;
import com.ibm.csbx.monitor.client.MonFactory;
import com.ibm.csbx.monitor.client.MonProducer;

public class MonProdSample
{
  // Request event listener
  static final class MyRequestListener implements MessageListener
  {
    // Called when a message is delivered

    public void onMessage(Message msg)
    {
      // Only ever set to true, so only the first request matters to main's wait loop; later
      // requests just print.
      got_request = true;
      System.out.println("Got Request from " + msg.getSenderName());
    }
  }

  /**
   * Volatile so main's polling loop reads the value written in onMessage rather than a stale copy.
   */
  static volatile boolean got_request = false;

  // Channel event listener
  
  static final class MyEventListener implements MonEventListener
  {
    String _chanName;
    
    public MyEventListener(String chan)
    {
      _chanName = chan;
    }
    
    public void onEvent(Event event)
    {
      System.out.println(_chanName + " event = " + event);
    }
  }

  // Application main method
  public static void main(final String[] args) throws CSBException, InterruptedException
  {
    CSBFactory factory;
    try
    {
      factory = CSBFactory.getInstance();
    }
    catch (CSBException e1)
    {
      e1.printStackTrace();
      return;
    }

    Session client_session;
    try
    {
      client_session = factory.createSession();
    }
    catch (CSBException e1)
    {
      e1.printStackTrace();
      return;
    }
    System.out.println("Created a client " + client_session.getClientId());

    //create producer contract
    MonProducer mp = MonFactory.createProducer(client_session, MonFactory.Implementation.PUBSUB);
    System.out.println("Created PUBSUB MonProducer");

    //set request listener
    mp.setRequestListener("mon1", new MyRequestListener());
    
    //create channel sender
    MonChannelSender mcs = mp.createChannelSender("channel1", new MyEventListener("channel1"));

    //wait for a request from a monitor
    while (!got_request)
    	Thread.sleep(100);
    
    //send some messages
    SampleMessage sm = new SampleMessage();
    Message message;
    // Each pass appends its counter, so cnt 3 gives text ending in "#3" and int 3; the one
    // SampleMessage is refilled every pass before it is wrapped.
    String str = "Mon message from " + client_session.getClientId() + ". Message #";

    for (int cnt = 0; cnt < 10; cnt++)
    {
      sm.setText(str + cnt);
      sm.setInt(cnt);
      try
      {
        // A failure building or sending a message returns from main at once, skipping the final
        // pause and the session close.
        message = ObjectMessage.createObjectMessage(sm);
      }
      catch (CSBException e)
      {
        e.printStackTrace();
        return;
      }
      try
      {
        mcs.sendMessage(message);
      }
      catch (CSBException e)
      {
        e.printStackTrace();
        return;
      }
      System.out.println("sent msg " + cnt);
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      // The two second pause before closing leaves time for channel events to reach
      // MyEventListener.
      Thread.sleep(2000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    //done...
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
