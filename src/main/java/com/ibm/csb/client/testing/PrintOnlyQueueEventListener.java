/*
 * Queue event listener that prints each event, labelled with the queue name passed to its
 * constructor.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.EventType;
import com.ibm.csb.client.QueueEvent;
import com.ibm.csb.client.QueueEventListener;

/**
 * basic queue event listener that prints only
 */
public class PrintOnlyQueueEventListener implements QueueEventListener
{
    private String _queueName;

    public PrintOnlyQueueEventListener(final String queue)
    {
        _queueName = queue;
    }


    public void onEvent(final QueueEvent event)
    {
        // Send acknowledgements get their own line giving the message number acked up to; every
        // other event type prints through its string form.
        if (event.getType() == EventType.SND_MESSAGE_ACK)
            System.out.println("   queueSender on " + _queueName + " got ACK for messages up to " + event.getMessageNumber());
        else
            System.out.println(_queueName + " queue event = " + event);
    }
}
