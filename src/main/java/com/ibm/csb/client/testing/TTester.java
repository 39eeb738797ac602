/*
 * Stress-tests topic publish/subscribe by starting several client threads. Each thread opens its
 * own session and puts a subscriber and a publisher on every topic from Topic0 to TopicN-1. It
 * then publishes one numbered message to all of those topics in an endless loop. Each received
 * message is checked against an expected sequence number kept per sender and against the exact
 * text the publisher builds. A gap is reported, but a wrong text ends the process. Any CSB failure
 * prints its stack trace and calls System.exit(1), which stops every thread.
 */
package com.ibm.csb.client.testing;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.MessageListener;
import com.ibm.csb.client.PubSubEvent;
import com.ibm.csb.client.PubSubEventListener;
import com.ibm.csb.client.Session;
import com.ibm.csb.client.Topic;
import com.ibm.csb.client.TopicPublisher;
import com.ibm.csb.client.TopicSubscriber;
import com.ibm.csbx.client.ObjectMessage;

import java.util.Hashtable;

public class TTester extends Thread { 
    String nodeAddress;
    int nodePort;
    int nTopics;
    int sleepTime;
    /**
     * Padding that both publisher and listener put between the client name and the sequence
     * number, so a received text can be rebuilt and compared exactly.
     */
    static final String textBase = "Topic message from client PerformQT. Now a lot of meaningless chars - jaskfhasdjkfhsdjkcjhbfguisdfiuhfsdjklfsdkljfsdkljfsdkljfsdkljfsdkljfsdklfjsdkjdofjcjsvklhklsdfjvsdklvjdfklhvsdkljf;asdjfas;ks'vbdfl;jvsdo;lvjksdl;vk jvkjfkdsjlf;sdjkfsd;fksd'fksd'fkldMessage #";
    
    /**
     * Each client is a separate thread with its own session; a missing or non-numeric argument
     * throws before the first thread is started.
     */
    public static void main(String args[]) {
        // Arguments: address, port, topics, sleep time, clients
        for (int i=0; i<Integer.parseInt(args[4]); i++) {
            new TTester(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3])).start();
        }
    }
    TTester(String node_address, int node_port, int n_topics, int sleep_time) {
        this.nodeAddress = node_address;
        this.nodePort = node_port;
        this.nTopics = n_topics;
        this.sleepTime = sleep_time;
    }
    /**
     * Holds the next sequence number expected from one sender; the listener changes it in place
     * rather than replacing the entry.
     */
    static final class Sender {
        long msg_num;
        Sender(long start_n) {
            this.msg_num = start_n;
        }
    }
    static final class MyTopicEventListener implements PubSubEventListener {
        private String _topicName;
        public MyTopicEventListener(String topic) {
            _topicName = topic;
        }
        public void onEvent(PubSubEvent event) {
            System.out.println(_topicName + " topic event = " + event);
        }
    }
    static final class MyMessageListener implements MessageListener {
        int nmsg = 0;
        long size = 0;
        long time_old = 0;
        TopicSubscriber myTopicR;
        /**
         * Keyed by sender name joined with topic name, so each publisher's stream gets its own
         * counter when several clients publish to the same topic.
         */
        Hashtable<String, Sender> mySenders = new Hashtable<String, Sender>();
        String topicName;
        MyMessageListener(String t_name) {
            this.topicName = t_name;
        }
        void setTS(TopicSubscriber my_ts) { myTopicR = my_ts;}
        public void onMessage(Message msg) {
            // The reporting window starts at the first message received, not at construction, so
            // time spent waiting for traffic is not counted.
            if (nmsg == 0) time_old = System.currentTimeMillis();
            SampleMessage s_message = null;
            try {
                s_message = (SampleMessage) ObjectMessage.getObject(msg);
            } catch (CSBException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            String key = msg.getSenderName()+topicName; 
            Sender s = mySenders.get(key);
            // The first message from a sender seeds the counter with that message's own number, so
            // joining a running publisher, for example first seeing message 500, is not reported
            // as a gap.
            if (s == null) {
                s = new Sender(s_message.getIntField());
                mySenders.put(key, s);
            }
            // On a gap the counter is reset to the received number: expecting 7 and receiving 10
            // prints one gap line, and the next expected number is 11.
            if (s_message.getIntField() != s.msg_num) {
                System.out.println("MESSAGE GAP: "+s_message.getIntField()+"  "+s.msg_num);
                s.msg_num = s_message.getIntField();
            }
            // The text is rebuilt from the sender name that the message reports. It matches only
            // when that name equals the client id the publisher wrote into the text, and a
            // mismatch ends the process.
            if (!s_message.getTextField().equals(msg.getSenderName()+textBase+s.msg_num)) {
                System.out.println("WRONG MESSAGE: "+s_message.getTextField()+" Should be: "+msg.getSenderName()+textBase+s.msg_num);
                System.exit(1);
            }
            s.msg_num ++;
            nmsg ++;
            size += msg.getLength();
            // A report can only happen on every 100th message and only once more than 5000 ms have
            // passed; otherwise the window keeps growing until a later hundred crosses that limit.
            if (nmsg % 100 == 0) {
                long time = System.currentTimeMillis();
                int dt = (int) (time - time_old);
                if (dt > 5000) {
                    System.out.println("  RECEIVED on "+topicName+" : "+nmsg +" msgs, total size "+ size/1024 +" KB");
                    time_old = time;
                }
            }
        }
    }
    /**
     * Creates each topic's subscriber before its publisher, then publishes forever; this method
     * never returns normally.
     */
    public void run() {
        Topic topics[] = new Topic[nTopics];
        TopicSubscriber t_subs[] = new TopicSubscriber[nTopics];
        TopicPublisher t_pubs[] = new TopicPublisher[nTopics];

        System.out.println("Started...");
        CSBFactory factory = null;
        try {
            factory = CSBFactory.getInstance();
        } catch (CSBException e1) {
            e1.printStackTrace();
            System.exit(1);
        }
        Session csb_session = null;
        try {
            csb_session = factory.createSession(nodeAddress, nodePort, null);
        } catch (CSBException e1) {
            e1.printStackTrace();
            System.exit(1);
        }
        System.out.println("Created CSB session, client id: "+csb_session.getClientId());
        
        for (int i=0; i<nTopics; i++) {
            try {
                topics[i] = csb_session.createTopic("Topic"+i, null); 
            } catch (CSBException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            System.out.println("Created topic "+topics[i].getTopicName());

            MyMessageListener m_list = new MyMessageListener(topics[i].getTopicName());
            try {
                t_subs[i] = csb_session.createTopicSubscriber(topics[i], m_list, null, null);
            } catch (CSBException e) {
                e.printStackTrace();
                System.exit(1);
            }
            m_list.setTS(t_subs[i]);
            System.out.println("Created topic subscriber on "+topics[i].getTopicName());
            try {
                t_pubs[i] = csb_session.createTopicPublisher(topics[i], new MyTopicEventListener(topics[i].getTopicName()), null);
            } catch (CSBException e) {
                e.printStackTrace();
                System.exit(1);
            }
            System.out.println("Created topic publisher for "+topics[i].getTopicName());
    	}
    	long nsubm = 0;
    	long nsubm_old = 0;
    	long time = 0;
    	long time_old = System.currentTimeMillis();
    	long initime = time_old;
    	long size = 0;
    	int loop = 0;
    	// One payload object is reused and refilled on each pass; createObjectMessage turns it
    	// into a fresh message every time.
    	SampleMessage s_message = new SampleMessage();
    	while (true) {
            s_message.setText(csb_session.getClientId()+textBase+loop);
            s_message.setInt(loop);
            Message msg = null;
            try {
                msg = ObjectMessage.createObjectMessage(s_message);
            } catch (CSBException e1) {
                e1.printStackTrace();
                System.exit(1);
            }
            // The same message instance goes to every topic, so each pass adds nTopics to nsubm.
            for (int i=0; i<nTopics; i++) {
                try {
                    t_pubs[i].publish(msg);
                } catch (CSBException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
                
    		}
            nsubm += nTopics;
    	    loop ++;
            if (loop % 100 == 0) {
                time = System.currentTimeMillis();
                int dt = (int) (time - time_old);
                if (dt > 5000) {
        		    // Bytes sent in the window, times 8, divided by milliseconds gives kilobits
        		    // per second. This assumes every message has the current message's length. For
        		    // example, 1000 messages of 500 bytes over 5000 ms give 4,000,000 / 5000 = 800
        		    // Kbps and 1000 * 1000 / 5000 = 200 messages per second.
        		    size = (nsubm - nsubm_old) * msg.getLength();
        		    long rate = size*8 / dt; 
                    System.out.println("SENT on "+nTopics+" topics: "+nsubm+" msgs. total size "+ nsubm * msg.getLength()/1024 +"Kb. \n Submit rate: "+ rate + "Kbps, "
                            +( (nsubm - nsubm_old) * 1000 / (dt)) + " Msgs/sec");
        		    // Average since the thread started, computed entirely in integer arithmetic.
        		    System.out.println(" Average rate "+ msg.getLength()*nsubm/(time-initime)*8 + " Kbps, "+ (nsubm*1000/(time-initime)) + " MSGS/SEC");
                    time_old = time;
                    nsubm_old = nsubm;
                }
            }
            // Pauses sleepTime ms once every 10 passes, which is the only throttle on sending; an
            // interrupt just skips that pause.
            if (loop%10 == 0) {
        		try {
                    Thread.sleep(this.sleepTime);
                } catch (InterruptedException e2) {}
            }
        }
    }
}
