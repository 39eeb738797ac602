/*
 * Message listener that prints each delivered message's buffer as text, tagged with the client id
 * given at construction and the sender name.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;

// basic message listener that prints only
public class PrintOnlyMessageListener implements MessageListener
{
  String _id;

  public PrintOnlyMessageListener(String client_id)
  {
    _id = client_id;
  }

  public void onMessage(Message message)
  {
    String text = new String(message.getBuffer());
    System.out.println("Client Id: " + _id + " GOT message " + text + " FROM " + message.getSenderName());
  }
}
