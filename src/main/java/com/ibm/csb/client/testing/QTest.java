/*
 * Runs a queue load and consistency test. main starts a number of client threads, and each opens
 * its own session. Each thread creates or finds the queues Queue0 to Queue(n-1), attaches a
 * receiver and a sender to each queue, and then sends one numbered SampleMessage to every queue on
 * each pass of an endless loop. Receivers check each sender's sequence, payload size and text. All
 * threads and event listeners share the static suspended_session flag, which pauses sending while
 * a session or node connection is down.
 */
package com.ibm.csb.client.testing;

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
import com.ibm.csb.client.QueueSender;
import com.ibm.csb.client.Session;
import com.ibm.csbx.client.ObjectMessage;
import com.ibm.csbx.client.TimeService;

import java.util.Hashtable;

public class QTest extends Thread {

    String nodeAddress;
    int nodePort;
    int nQueues;
    int sleepTime;
    int baSize;

    /**
     * This flag is written by event callbacks and read by every sending loop, so volatile is
     * needed for the loops to see the change; one suspension event pauses every client thread in
     * the process.
     */
    static volatile boolean  suspended_session;


    /**
     * Each message text is the sender's client id, then this text, then the message number, and
     * the receiver rebuilds the same string to check the content.
     */
    static final  String textBase = "Queue message from client PerformQT. " +
    "Now a lot of meaningless chars - jaskfhasdjkfhsdjkcjhbfguisdfiuhfsdjklfsdkljfsdkljfsdkljfsdkljfsdkljfsdklfjsdkjdofjcjsvklhkls" +
    "dfjvsdklvjdfklhvsdkljf;asdjfas;ks'vbdfl;jvsdo;lvjksdl;vk jvkjfkdsjlf;sdjkfsd;fksd'fksd'fkld" +
    "Message #";

    static
    {
	suspended_session = false;
    }

    public static void main(String args[])
    {
	// The arguments are, in order: node address, port, queue count, byte array size, sleep time
	// and client count. Too few arguments throws ArrayIndexOutOfBoundsException, and a non-numeric
	// value throws NumberFormatException.
	String node_address = args[0];
	int node_port = Integer.parseInt(args[1]);
	int n_queues = Integer.parseInt(args[2]);
	int ba_size = Integer.parseInt(args[3]);
	int sleep_time = Integer.parseInt(args[4]);
	int n_clients = Integer.parseInt(args[5]);



	for(int i=0; i<n_clients; i++)
	{
	    QTest qt = new QTest(node_address, node_port, n_queues, sleep_time, ba_size);
	    qt.start();

	}

    }


    QTest(String node_address, int node_port, int n_queues, int sleep_time, int ba_size)
    {
	nodeAddress = node_address;
	nodePort = node_port;
	nQueues = n_queues;
	sleepTime = sleep_time;
	baSize = ba_size;
    }

    /**
     * Holds the next message number expected from one sender on one queue.
     */
    static final class Sender
    {
	long msg_num;
	Sender(long start_n)
	{
	    msg_num = start_n;
	}
    }

    /**
     * One instance is created for each receiver and each sender, so the five-second ACK print
     * throttle applies separately to each of them.
     */
    static final class MyQueueEventListener implements QueueEventListener
    {
	private String              _queueName;
        public MyQueueEventListener (String queue)
        {
            _queueName = queue;
        }

        /**
         * Starting at 0 means the first ACK is always printed, because the current time minus 0
         * exceeds 5000.
         */
        private long lastAckPrintTime = 0;

	public void onEvent(QueueEvent event)
	{
	    if (event.getType() == EventType.SND_MESSAGE_ACK)
	    {
		long time = System.currentTimeMillis();
		if (time - lastAckPrintTime > 5000)
		{
		    System.out.println("   queueSender on " + _queueName + " got ACK for messages up to " +
				       event.getMessageNumber());
		    lastAckPrintTime = time;
		}

	    }
	    else if (event.getType() == EventType.SESSION_SUSPENDED)
	    {
		System.out.println("Session suspended. CSB Node is disconnected from Coordinator");
		suspended_session = true;
	    }	
	    else if (event.getType() == EventType.SESSION_RESUMED)
	    {
		System.out.println("Session resumed. Feel free to send messages again");
		suspended_session = false;
	    }
	    else if(event.getType() == EventType.NODE_CONNECTION_LOST)
	    {
		System.out.println("Session suspended. CSB Node is  down");
		suspended_session = true;
	    }	
	    else if (event.getType() == EventType.NODE_CONNECTION_RESUMED)
	    {
		System.out.println("Session resumed. Feel free to send messages again");
		suspended_session = false;
	    }
	    else
		System.out.println(_queueName + " queue event = " + event);
	}
    }

    /**
     * This is an inner class rather than a static one because onMessage reads baSize from the
     * enclosing QTest.
     */
    final class MyMessageListener implements MessageListener
    {
	int nmsg;
	long size;
	long time_old;
	QueueReceiver myQueueR;
	Hashtable<String, Sender> mySenders;
	String queueName;

	MyMessageListener(String q_name)
	{
	    nmsg = 0;
	    size = 0;
	    time_old = 0;
	    mySenders = new Hashtable<String, Sender>();
	    queueName = q_name;
	}
	void setQR(QueueReceiver my_qr)
	{
	    myQueueR = my_qr;
	}

	public void onMessage(Message msg) {
	    // The timing window for progress reports starts at the first message received.
	    if( nmsg == 0 )
	    {
		time_old = System.currentTimeMillis();
	    }

	    SampleMessage s_message = null;
	    try
	    {
		s_message = (SampleMessage )ObjectMessage.getObject(msg);
	    }
	    catch (CSBException e)
	    {
		e.printStackTrace();
		System.exit(1);
	    }

	    // The key includes the sender name because all client threads use the same queue names, so
	    // each receiver also gets the other clients' messages.
	    String key = msg.getSenderName() + queueName;
	    Sender s = mySenders.get(key);
	    // The first message seen from a sender sets the baseline, so no gap is reported for it
	    // even when the receiver starts mid-stream.
	    if (s == null)
	    {
		s = new Sender(s_message.getIntField());
		mySenders.put(key, s);
	    }
	    // A gap is printed once, and then the expected number is resynchronised to the received
	    // one. For example, if 7 is expected and 10 arrives, it prints "10  7" and expects 11
	    // next.
	    if (s_message.getIntField() != s.msg_num)
	    {
		System.out.println("MESSAGE GAP: " + s_message.getIntField() + "  " + s.msg_num);
		s.msg_num = s_message.getIntField();
	    }

	    // A wrong payload size or wrong text ends the whole JVM, including all client threads.
	    if (s_message.getByteArray().length != baSize)
	    {
		System.out.println("WRONG BA SIZE: " + s_message.getByteArray().length + " Should be: " + baSize);
		System.exit(1);
	    }

	    if (!s_message.getTextField().equals(msg.getSenderName() + textBase + s.msg_num))
	    {
		System.out.println("WRONG MESSAGE: " + s_message.getTextField() + " Should be: " + msg.getSenderName() + textBase + s.msg_num);
		System.exit(1);
	    }
	    s.msg_num++;

	    nmsg ++;
	    size += msg.getLength();

	    // Progress is checked only on every 100th message and printed only if more than 5 seconds
	    // have passed since the last print; the size is shown in KB using integer division.
	    if( (nmsg%100) == 0 )
	    {
		long time = System.currentTimeMillis();
		int dt = (int)(time - time_old);
		if( dt > 5000 )
		{
		    System.out.println("  RECEIVED on " + queueName + " : " + nmsg + " msgs, total size " + (size/1024) + " KB" );
		    time_old = time;
		}
	    }
	    return;
	}

    }


    /**
     * Any setup failure calls System.exit, which stops every client thread, not only this one.
     */
    public void run() {

	Queue[] queues = new Queue[nQueues];
	QueueSender[] q_senders = new QueueSender[nQueues];
	QueueReceiver[] q_receivers = new QueueReceiver[nQueues];

	System.out.println("Started...");

	// Create new CSBFactory
	CSBFactory factory = null;
	try
	{
	    factory = CSBFactory.getInstance();
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	    System.exit(1);
	}

	Session csb_session = null;
	try
	{
	    csb_session = factory.createSession(nodeAddress, nodePort, null);
	}
	catch (CSBException e )
	{
	    e.printStackTrace();
	    System.exit(1);
	}
	System.out.println("Created CSB session, client id: " + csb_session.getClientId());

	int time_delta = 0;
	try
	{
	    // A failed time-delta query is only printed, and the delta stays 0.
	    time_delta = TimeService.timeDeltaMillis(csb_session);
	}
	catch (CSBException e)
	{
	    e.printStackTrace();
	}
	System.out.println("Time delta: " + time_delta);

	for( int i=0; i<nQueues; i++ )
	{
	    try
	    {
		queues[i] = csb_session.createQueue("Queue"+i, null);
	    }
	    catch (CSBException e )
	    {
		e.printStackTrace();
		System.exit(1);
	    }
	    System.out.println("Created/found queue " + queues[i].getQueueName() );


	    MyMessageListener m_list  = new MyMessageListener(queues[i].getQueueName());
	    try {
		// Reading starts at the OLDEST position with offset 0, so messages already in the queue
		// are delivered too.
		q_receivers[i] = csb_session.createQueueReceiver(queues[i], 
		    m_list, QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0), 
		    new MyQueueEventListener(queues[i].getQueueName()), null);
	    } catch (CSBException e) {
		e.printStackTrace();
		System.exit(1);
		}
	    m_list.setQR(q_receivers[i]);
	    System.out.println("Created queue receiver on " + queues[i].getQueueName());

	    try  
	    {
		q_senders[i] = csb_session.createQueueSender(queues[i], new MyQueueEventListener(queues[i].getQueueName()), null);
	    } catch (CSBException e)
	    {
		e.printStackTrace();
		System.exit(1);
	    }
	    System.out.println("Created queue sender for " + queues[i].getQueueName());

	}

	long nsubm = 0;
	long nsubm_old = 0;
	long time_old = System.currentTimeMillis();
	long initime = time_old;
	long time;
	int loop = 0;
	int dt;
	// One SampleMessage is reused for every pass, and its fields are overwritten before each
	// serialisation.
	SampleMessage s_message = new SampleMessage();

	while (true)
	{
	    s_message.setText(csb_session.getClientId() + textBase + loop);
	    s_message.setInt(loop);
	    s_message.setByteArray(new byte [baSize]);
	    Message msg = null;
	    try {
		msg = ObjectMessage.createObjectMessage(s_message);
	    } catch (CSBException e) {
		e.printStackTrace();
		System.exit(1);
	    }

	    // The message has already been built when this wait starts; the flag is polled every 100
	    // ms and checked once per pass, before sending to any queue.
	    while(suspended_session){
		try {
		    Thread.sleep(100);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }
		
	    for( int i=0; i<nQueues; i++ )
	    {
		try
		{
		    q_senders[i].send(msg, 300000);
		}
		catch (CSBException e)
		{
		    // A failed send is printed and the loop carries on, and the attempt is still counted
		    // in nsubm.
		    System.out.println("failed to send: " + e);
		}
	    }
	    nsubm += nQueues;

	    loop++;
	    if(( loop % 100) == 0 )
	    {
		time = System.currentTimeMillis();
		dt = (int)(time - time_old);
		if( dt > 5000 )
		{
		    // Bytes times 8 divided by milliseconds gives kilobits per second. For example, 1000
		    // messages of 2000 bytes in 8000 ms gives 2000 Kbps and 1000*1000/8000 = 125 Msgs/sec.
		    long size = (nsubm - nsubm_old)*msg.getLength();
		    long rate = size*8/dt;
		    System.out.println("SENT on " + nQueues + " queues: " + nsubm + " msgs. total size " + (nsubm*msg.getLength()/1024) + "Kb. \n Submit rate: " + rate +
			"Kbps, " + ((nsubm - nsubm_old)*1000)/dt + " Msgs/sec");
		    // The average runs from startup, and the integer division happens before multiplying
		    // by 8.
		    System.out.println(" Average rate " + (msg.getLength()*nsubm/(time - initime))*8 + " Kbps, " + ((nsubm*1000)/(time - initime)) + " MSGS/SEC");
		    try
		    {
			time_delta = TimeService.timeDeltaMillis(csb_session);
		    }
		    catch (CSBException e)
		    {
			e.printStackTrace();
		    }
		    System.out.println("Time delta: " + time_delta);
		    time_old = time;
		    nsubm_old = nsubm;
		}
	    }
	    // The sleep happens once every 10 passes, so sleepTime paces each batch of 10 messages per
	    // queue.
	    if( (loop % 10) == 0 )
	    try {
		Thread.sleep(sleepTime);
		} catch (InterruptedException e) {}
	}

    }



}
