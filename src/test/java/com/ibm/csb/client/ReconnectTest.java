/*
 * Tests that a client recovers after losing its connection to a StandInNode, either when the node
 * drops its client connections or when it closes and restarts on the same port. Before each test,
 * startNode starts a fresh node on a free port and points the client at it through the
 * csb.endpoint system property. Each test then waits for NODE_CONNECTION_LOST and
 * NODE_CONNECTION_RESUMED through awaitEvent and checks that queues, a found queue and topics
 * deliver again. Two tests replace the node field with a restarted node, and stopNode closes
 * whichever node the field holds at the end.
 */
package com.ibm.csb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.csb.client.ClientJobsTest.Collector;

import csbnode.StandInNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A client whose node goes away reconnects (after 10 s) and re-creates its objects.
 */
public class ReconnectTest {

    int port;
    StandInNode node;
    CSBFactory factory;

    @Before
    public void startNode() throws Exception {
        port = ClientJobsTest.freePort();
        node = new StandInNode(port);
        // The node is started first, so its port is already bound when the client is pointed at
        // it.
        System.setProperty("csb.endpoint", "localhost:" + port);
        factory = CSBFactory.getInstance();
    }

    @After
    public void stopNode() {
        node.close();
    }

    /**
     * Skips events of other types until one of the wanted type arrives. Each poll waits up to 30
     * s. A timeout ends the loop with e null, so the assertion then fails with null as the actual
     * type.
     */
    static void awaitEvent(Collector events, EventType type) throws InterruptedException {
        Object e;
        do {
            e = events.got.poll(30, TimeUnit.SECONDS);
        } while (e != null && ((Event) e).getType() != type);
        assertEquals(type, e == null ? null : ((Event) e).getType());
    }

    /**
     * Two receivers, on resumed0 and resumed1, both start from the OLDEST position with offset 0
     * and share one events collector. The first message on resumed0 shows that delivery works
     * before the connection is cut.
     */
    @Test
    public void queueReceiversGetWhatWasSentWhileTheirConnectionWasDownExactlyOnce() throws Exception {
        Session rcv = factory.createSession();
        Collector events = new Collector();
        Collector[] messages = { new Collector(), new Collector() };
        for (int q = 0; q < 2; q++) {
            rcv.createQueueReceiver(rcv.createQueue("resumed" + q, null), messages[q],
                    QueueReceiver.createQueuePosition(QueuePosition.Reference.OLDEST, 0), events, null);
        }
        Session snd = factory.createSession();
        snd.createQueueSender(snd.createQueue("resumed0", null), new Collector(), null).send(ClientJobsTest.msg("before"), 60000);
        assertEquals("before", messages[0].next());

        // The drop command closes every client connection, but the node keeps its queues and
        // stored messages.
        node.command("drop");
        awaitEvent(events, EventType.NODE_CONNECTION_LOST);
        // The sends go through a new session, because rcv's connection is the one that was
        // dropped.
        Session other = factory.createSession();
        List<Object> sent = new ArrayList<Object>();
        for (int q = 0; q < 2; q++) {
            QueueSender qs = other.createQueueSender(other.createQueue("resumed" + q, null), new Collector(), null);
            for (int i = 0; i < 40; i++) {
                qs.send(ClientJobsTest.msg("while down " + i), 60000);
                // Only the queue-0 texts are recorded; both queues get the same 40 texts, so sent
                // is the expected list for each.
                if (q == 0) sent.add("while down " + i);
            }
        }
        awaitEvent(events, EventType.NODE_CONNECTION_RESUMED);
        // Each queue must give exactly the 40 texts in send order, and none() must then give null,
        // so no text may arrive twice. On queue 0, "before", which was received before the drop,
        // must not appear again either.
        for (int q = 0; q < 2; q++) {
            List<Object> got = new ArrayList<Object>();
            for (int i = 0; i < sent.size(); i++) {
                got.add(messages[q].next());
            }
            assertEquals(sent, got);
            assertNull(messages[q].none());
        }
        rcv.close();
        other.close();
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number, so this set shows which timers
     * exist at a given moment.
     */
    static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) timers.add(t);
        }
        return timers;
    }

    /**
     * On the first node "other" is created first, so "found" gets handle 2 there, while the
     * restarted node hands out handles from 1 again. The sender s holds comes from findQueue,
     * which only looks up an existing queue.
     */
    @Test
    public void aFoundQueueWorksAfterTheNodeRestartsAndTheReconnectTimerEnds() throws Exception {
        Session owner = factory.createSession();
        owner.createQueue("other", null);
        owner.createQueue("found", null);
        owner.close();
        Session s = factory.createSession();
        Collector events = new Collector();
        QueueSender qs = s.createQueueSender(s.findQueue("found"), events, null);
        // This snapshot is taken before the node closes, so later only timers started during the
        // reconnect are checked.
        Set<Thread> timers = timerThreads();
        node.close();
        awaitEvent(events, EventType.NODE_CONNECTION_LOST);
        // Same port, new and empty node; the field is replaced so that stopNode closes this one.
        node = new StandInNode(port);
        awaitEvent(events, EventType.NODE_CONNECTION_RESUMED);
        Session rcv = factory.createSession();
        Collector c = new Collector();
        // The restarted node has no queues until rcv creates "found"; qs must then deliver to it.
        ClientJobsTest.receiver(rcv, rcv.createQueue("found", null), QueuePosition.Reference.OLDEST, 0, c);
        qs.send(ClientJobsTest.msg("after restart"), 60000);
        assertEquals("after restart", c.next());
        // Each Timer- thread that appeared since the snapshot gets up to 5 s to end; one still
        // alive fails the test.
        Set<Thread> added = timerThreads();
        added.removeAll(timers);
        for (Thread t : added) {
            t.join(5000);
            assertFalse(t.getName() + " still runs", t.isAlive());
        }
        s.close();
        rcv.close();
    }

    /**
     * Only the last of the 12 publishers gets the events collector, so connection events are
     * awaited through it alone. The restarted node knows none of the topics, so every subscriber
     * must again get exactly its own message and nothing else.
     */
    @Test
    public void everyTopicDeliversAgainAfterTheNodeRestarts() throws Exception {
        Session s = factory.createSession();
        int n = 12;
        Collector[] subs = new Collector[n];
        TopicPublisher[] pubs = new TopicPublisher[n];
        Collector events = new Collector();
        for (int i = 0; i < n; i++) {
            Topic t = s.createTopic("topic" + i, null);
            subs[i] = new Collector();
            s.createTopicSubscriber(t, subs[i], null, null);
            pubs[i] = s.createTopicPublisher(t, i == n - 1 ? events : null, null);
        }
        node.close();
        awaitEvent(events, EventType.NODE_CONNECTION_LOST);
        node = new StandInNode(port);
        awaitEvent(events, EventType.NODE_CONNECTION_RESUMED);
        for (int i = 0; i < n; i++) {
            pubs[i].publish(ClientJobsTest.msg("on topic" + i));
        }
        for (int i = 0; i < n; i++) {
            assertEquals("on topic" + i, subs[i].next());
            assertNull(subs[i].none());
        }
        s.close();
    }
}
