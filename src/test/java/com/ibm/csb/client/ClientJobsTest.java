/*
 * Drives the CSB client end to end against one StandInNode, started once for the class on a free
 * port, with csb.endpoint pointing at it. Each test opens and closes its own sessions. The
 * Collector turns listener callbacks into a blocking queue, so a test can wait up to 5 s for the
 * next delivery or 300 ms to confirm that nothing more arrives. Topic and queue names differ per
 * test, so tests sharing the node don't see each other's messages.
 */
package com.ibm.csb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.csbx.client.ObjectMessage;
import com.ibm.csbx.client.TimeService;
import com.ibm.csbx.monitor.client.MonConsumer;
import com.ibm.csbx.monitor.client.MonFactory;
import com.ibm.csbx.monitor.client.MonProducer;
import com.ibm.csbx.query.client.Request;
import com.ibm.csbx.query.client.RequestListener;
import com.ibm.csbx.query.client.RequestManager;
import com.ibm.csbx.query.client.Response;
import com.ibm.csbx.query.client.ResponseManager;

import csbnode.StandInNode;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client jobs through the client's own classes, against the node stand-in.
 */
public class ClientJobsTest {

    /**
     * The clock offset the node reports, checked by timeDeltaIsTheNodesOffset.
     */
    static final int NODE_TIME_DELTA = 1234;
    static StandInNode node;
    static int port;
    static CSBFactory factory;

    @BeforeClass
    public static void startNode() throws Exception {
        // The node reads the property while it is constructed; it is cleared afterwards so that
        // nodes started later in the class, such as the redirecting one, get no offset.
        System.setProperty("csb.node.timeDelta", "" + NODE_TIME_DELTA);
        port = freePort();
        node = new StandInNode(port);
        System.clearProperty("csb.node.timeDelta");
        // The no-argument createSession calls connect to this endpoint.
        System.setProperty("csb.endpoint", "localhost:" + port);
        factory = CSBFactory.getInstance();
    }

    @AfterClass
    public static void stopNode() {
        node.close();
    }

    /**
     * Binding port 0 yields a free port; closing the socket leaves it unbound, either for the node
     * to take or, in sessionWithoutNodeFails, with nothing listening.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Collects what a listener is handed: message objects, or events. */
    static class Collector implements MessageListener, QueueEventListener, PubSubEventListener {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
        final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

        public void onMessage(Message message) {
            messages.add(message);
            try {
                // A message whose object cannot be read is recorded as the CSBException itself, so
                // a test sees the failure as the next item instead of a timeout.
                got.add(ObjectMessage.getObject(message));
            } catch (CSBException e) {
                got.add(e);
            }
        }

        public void onEvent(QueueEvent event) {
            got.add(event);
        }

        public void onEvent(PubSubEvent event) {
            got.add(event);
        }

        /**
         * Returns null after 5 s with nothing queued, which then fails the equality check that
         * follows.
         */
        Object next() throws InterruptedException {
            return got.poll(5, TimeUnit.SECONDS);
        }

        /**
         * A short wait used to assert that no further item arrives; null means none came within
         * 300 ms.
         */
        Object none() throws InterruptedException {
            return got.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    static Message msg(java.io.Serializable o) throws CSBException {
        return ObjectMessage.createObjectMessage(o);
    }

    static QueueReceiver receiver(Session s, Queue q, QueuePosition.Reference ref, int offset, Collector c) throws CSBException {
        // The Collector serves as both the message listener and the queue event listener.
        return s.createQueueReceiver(q, c, QueueReceiver.createQueuePosition(ref, offset), c, null);
    }

    @Test
    public void sessionOpensThroughTheEndpointAndThroughHostAndPort() throws Exception {
        Session s1 = factory.createSession();
        Session s2 = factory.createSession("localhost", port, null);
        assertNotNull(s1.getClientId());
        // Each session gets its own client id, whichever way it connects.
        assertNotEquals(s1.getClientId(), s2.getClientId());
        s1.close();
        s2.close();
    }

    @Test
    public void sessionWithoutNodeFails() throws Exception {
        try {
            // Nothing listens on a freshly freed port, so createSession must fail with a
            // CSBException whose message mentions the failed connect.
            factory.createSession("localhost", freePort(), null);
            fail("no node listens there");
        } catch (CSBException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Failed to connect"));
        }
    }

    @Test
    public void topicDeliversObjectMessagesToSubscribers() throws Exception {
        Session pub = factory.createSession();
        Session sub = factory.createSession();
        Collector c = new Collector();
        sub.createTopicSubscriber(sub.createTopic("news", null), c, null, null);
        TopicPublisher tp = pub.createTopicPublisher(pub.createTopic("news", null), null, null);
        tp.publish(msg("hello"));
        assertEquals("hello", c.next());
        // The sender name on a delivered message is the publishing session's client id.
        assertEquals(pub.getClientId(), c.messages.poll().getSenderName());
        try {
            // A second subscriber from the same session on the same topic is refused with a
            // CSBException.
            sub.createTopicSubscriber(sub.createTopic("news", null), c, null, null);
            fail("second subscriber on one topic");
        } catch (CSBException expected) {
        }
        pub.close();
        sub.close();
    }

    @Test
    public void queueDeliversStoredMessagesAndAcksTheSender() throws Exception {
        Session snd = factory.createSession();
        Session rcv = factory.createSession();
        Collector acks = new Collector();
        QueueSender qs = snd.createQueueSender(snd.createQueue("jobs", null), acks, null);
        // send returns the message number; the first message on this queue gets 0, and the first
        // ack carries that same number.
        assertEquals(0, qs.send(msg("m0"), 60000));
        qs.send(msg("m1"), 60000);
        QueueEvent ack = (QueueEvent) acks.next();
        assertEquals(EventType.SND_MESSAGE_ACK, ack.getType());
        assertEquals(0, ack.getMessageNumber());

        Queue q = rcv.createQueue("jobs", null);
        Collector newest = new Collector();
        // With NEWEST the offset counts back from the next message to arrive. Here -1 delivers the
        // last stored message, m1, and nothing older, while offset 0, as in the later tests,
        // delivers only later sends.
        receiver(rcv, q, QueuePosition.Reference.NEWEST, -1, newest);
        assertEquals("m1", newest.next());
        // Confirms that m0 is not delivered after m1.
        assertNull(newest.none());
        qs.send(msg("m2"), 60000);
        assertEquals("m2", newest.next());
        try {
            // Expirations under 200 ms are refused; 100 fails here, while 60000 is accepted.
            qs.send(msg("short"), 100);
            fail("expiration below 200 ms");
        } catch (CSBException expected) {
        }
        for (QueuePosition.Reference ref : new QueuePosition.Reference[] {QueuePosition.Reference.OLDEST, QueuePosition.Reference.NEWEST}) {
            try {
                // An offset before OLDEST (-1) or after NEWEST (1) is refused when the position is
                // built, before any receiver exists.
                QueueReceiver.createQueuePosition(ref, ref == QueuePosition.Reference.OLDEST ? -1 : 1);
                fail("offset on the wrong side of " + ref);
            } catch (CSBException expected) {
            }
        }

        Session rcv2 = factory.createSession();
        Collector oldest = new Collector();
        // A receiver in a new session reads from the oldest stored message, so all three arrive in
        // send order, including m1, which rcv already got.
        receiver(rcv2, rcv2.createQueue("jobs", null), QueuePosition.Reference.OLDEST, 0, oldest);
        assertEquals("m0", oldest.next());
        assertEquals("m1", oldest.next());
        assertEquals("m2", oldest.next());
        snd.close();
        rcv.close();
        rcv2.close();
    }

    @Test
    public void deletedMessagesAreNotDeliveredAgain() throws Exception {
        Session snd = factory.createSession();
        Session rcv = factory.createSession();
        QueueSender qs = snd.createQueueSender(snd.createQueue("del", null), new Collector(), null);
        Message m0 = msg("m0");
        qs.send(m0, 60000);
        qs.send(msg("m1"), 60000);
        qs.send(msg("m2"), 60000);
        assertTrue(qs.deleteMessage(m0));
        snd.findQueue("del"); // a round trip: the node has taken the delete

        Collector first = new Collector();
        QueueReceiver qr = receiver(rcv, rcv.createQueue("del", null), QueuePosition.Reference.OLDEST, 0, first);
        assertEquals("m1", first.next());
        assertEquals("m2", first.next());
        // A receiver may delete too; with m0 and m1 deleted, only m2 is left for the later
        // session.
        assertTrue(qr.deleteMessage(first.messages.poll()));
        // The same round trip as above, so the receiver's delete has taken effect before the next
        // session reads the queue.
        rcv.findQueue("del");

        Session later = factory.createSession();
        Collector second = new Collector();
        receiver(later, later.createQueue("del", null), QueuePosition.Reference.OLDEST, 0, second);
        assertEquals("m2", second.next());
        assertNull(second.none());
        snd.close();
        rcv.close();
        later.close();
    }

    @Test
    public void findQueueGivesTheExistingQueueAndRefusesUnknownNames() throws Exception {
        Session owner = factory.createSession();
        Session other = factory.createSession();
        Queue created = owner.createQueue("found", null);
        Collector c = new Collector();
        receiver(owner, created, QueuePosition.Reference.NEWEST, 0, c);
        // findQueue from another session returns the queue that owner created, and a sender built
        // on it reaches owner's receiver.
        Queue found = other.findQueue("found");
        assertEquals("found", found.getQueueName());
        other.createQueueSender(found, new Collector(), null).send(msg("via found"), 60000);
        assertEquals("via found", c.next());
        try {
            other.findQueue("no such queue");
            fail("unknown queue");
        } catch (CSBException expected) {
        }
        owner.close();
        other.close();
    }

    static final class Doubler extends RequestListener {
        public Response onRequest(Request request) {
            // Answers with status 0 and twice the Integer request object: 21 gives 42 and 5 gives
            // 10.
            int value = (Integer) request.getRequestObject();
            return createResponse(request, (byte) 0, "OK", value * 2);
        }
    }

    @Test
    public void synchronousQueryGetsTheResponse() throws Exception {
        Session responder = factory.createSession();
        Session requester = factory.createSession();
        ResponseManager.getResponseManager(responder, "SyncService", new Doubler());
        RequestManager rm = RequestManager.getRequestManager(requester, "SyncApp", "SyncService");
        Response r = rm.synchronousQuery(rm.createRequest(21), 5000);
        assertEquals(0, r.getStatus());
        assertEquals(42, r.getResponseObject());
        responder.close();
        requester.close();
    }

    @Test
    public void synchronousQueryWaitsItsWholeTimeWhileOtherResponsesArrive() throws Exception {
        Session slowResponder = factory.createSession();
        Session fastResponder = factory.createSession();
        Session requester = factory.createSession();
        ResponseManager.getResponseManager(slowResponder, "SlowService", new RequestListener() {
            public Response onRequest(Request request) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                }
                return createResponse(request, (byte) 0, "OK", "slow");
            }
        });
        ResponseManager.getResponseManager(fastResponder, "FastService", new Doubler());
        final RequestManager fast = RequestManager.getRequestManager(requester, "BusyApp", "FastService");
        // Two RequestManagers with the same application name on one session, each aimed at a
        // different service.
        RequestManager slow = RequestManager.getRequestManager(requester, "BusyApp", "SlowService");
        final AtomicBoolean done = new AtomicBoolean();
        Thread[] busy = new Thread[3];
        for (int i = 0; i < busy.length; i++) {
            busy[i] = new Thread() {
                public void run() {
                    while (!done.get()) {
                        try {
                            // Failures are ignored so that the busy threads keep querying until
                            // done is set.
                            fast.synchronousQuery(fast.createRequest(1), 5000);
                        } catch (CSBException e) {
                        }
                    }
                }
            };
            busy[i].start();
        }
        // The slow responder takes 1.5 s, within the 3 s limit, while three threads keep fast
        // queries answered on the same session; the result must still be the slow response and not
        // one of theirs.
        Response r = slow.synchronousQuery(slow.createRequest(0), 3000);
        done.set(true);
        // Joined so that no fast query is still running when the sessions close.
        for (Thread t : busy) t.join();
        // The status reason labels the assertion if it fails.
        assertEquals(r.getStatusReason(), "slow", r.getResponseObject());
        slowResponder.close();
        fastResponder.close();
        requester.close();
    }

    @Test
    public void objectMessagesRefuseClassesThatAreNotAllowed() throws Exception {
        // Creating the message succeeds; only reading the object back checks the allowed classes,
        // and java.io.File is not on the default list.
        Message m = msg(new java.io.File("x"));
        try {
            ObjectMessage.getObject(m);
            fail("java.io.File is not allowed by default");
        } catch (CSBException expected) {
        }
        // The property takes effect for the next read of the same message; it is cleared in
        // finally so that other tests keep the default list.
        System.setProperty("csb.allowedClasses", "java.io.File");
        try {
            assertEquals(new java.io.File("x"), ObjectMessage.getObject(m));
        } finally {
            System.clearProperty("csb.allowedClasses");
        }
    }

    @Test
    public void asynchronousQueryCallsTheResponseListener() throws Exception {
        Session responder = factory.createSession();
        Session requester = factory.createSession();
        ResponseManager.getResponseManager(responder, "AsyncService", new Doubler());
        RequestManager rm = RequestManager.getRequestManager(requester, "AsyncApp", "AsyncService");
        final BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
        rm.setAsynchronousResponseListener(new com.ibm.csbx.query.client.ResponseListener() {
            public void onResponse(Response response) {
                responses.add(response);
            }
        });
        Request request = rm.createRequest(5);
        rm.asynchronousQuery(request);
        Response r = responses.poll(5, TimeUnit.SECONDS);
        // The response carries the id of the request it answers.
        assertEquals(request.getRequestId(), r.getRequestId());
        assertEquals(10, r.getResponseObject());
        responder.close();
        requester.close();
    }

    @Test
    public void monitoringChannelsWorkWithBothImplementations() throws Exception {
        // Both MonFactory implementations run in one test, with group and channel names suffixed
        // by the implementation, so neither pass receives the other's messages.
        for (MonFactory.Implementation impl : MonFactory.Implementation.values()) {
            Session prodSession = factory.createSession();
            Session consSession = factory.createSession();
            MonProducer producer = MonFactory.createProducer(prodSession, impl);
            Collector requests = new Collector();
            producer.setRequestListener("group" + impl, requests);
            MonConsumer consumer = MonFactory.createConsumer(consSession, impl);
            Collector channel = new Collector();
            consumer.createChannelReceiver("chan" + impl, channel, null);
            consumer.sendMonitoringRequestToGroup("group" + impl, msg("request"));
            assertEquals(impl.toString(), "request", requests.next());
            producer.createChannelSender("chan" + impl, null).sendMessage(msg("report"));
            assertEquals(impl.toString(), "report", channel.next());
            prodSession.close();
            consSession.close();
        }
    }

    @Test
    public void timeDeltaIsTheNodesOffset() throws Exception {
        Session s = factory.createSession();
        // The offset set through csb.node.timeDelta when the shared node was constructed.
        assertEquals(NODE_TIME_DELTA, TimeService.timeDeltaMillis(s));
        s.close();
    }

    @Test
    public void suspendAndResumeReachTheListenersAndBlockSending() throws Exception {
        Session s = factory.createSession();
        Collector events = new Collector();
        QueueSender qs = s.createQueueSender(s.createQueue("frozen", null), events, null);
        // Tells the node to suspend the session; the sender's event listener gets
        // SESSION_SUSPENDED, and a send during the freeze fails.
        node.command("freeze");
        assertEquals(EventType.SESSION_SUSPENDED, ((QueueEvent) events.next()).getType());
        try {
            qs.send(msg("while suspended"), 60000);
            fail("node is suspended");
        } catch (CSBException expected) {
        }
        node.command("unfreeze");
        assertEquals(EventType.SESSION_RESUMED, ((QueueEvent) events.next()).getType());
        qs.send(msg("after resume"), 60000);
        // The first event after resume is the ack for this send; the refused send produced none.
        assertEquals(EventType.SND_MESSAGE_ACK, ((QueueEvent) events.next()).getType());
        s.close();
    }

    @Test
    public void redirectedClientRegistersOnTheOtherNode() throws Exception {
        // This second node is set to redirect its clients to the shared node on port; the property
        // is cleared right after construction, as with the time delta.
        System.setProperty("csb.node.redirect", "localhost:" + port);
        int redirectPort = freePort();
        StandInNode redirecting = new StandInNode(redirectPort);
        System.clearProperty("csb.node.redirect");
        try {
            // The session connects to the redirecting node, yet its queue send reaches a receiver
            // on the shared node, which shows it registered there.
            Session redirected = factory.createSession("localhost", redirectPort, null);
            Session direct = factory.createSession();
            Collector c = new Collector();
            receiver(direct, direct.createQueue("redirect", null), QueuePosition.Reference.NEWEST, 0, c);
            redirected.createQueueSender(redirected.createQueue("redirect", null), new Collector(), null)
                    .send(msg("from the redirected client"), 60000);
            assertEquals("from the redirected client", c.next());
            redirected.close();
            direct.close();
        } finally {
            redirecting.close();
        }
    }

    @Test
    public void jmxMonitorCountsSentAndReceivedMessages() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.ibm.csb.client.impl:type=ClientMonitor");
        Session s = factory.createSession();
        // The counters are read before publishing, since earlier tests in the same JVM have
        // already moved them; only the change is checked.
        int sent = (Integer) mbs.getAttribute(name, "NumberOfSentMessages");
        int received = (Integer) mbs.getAttribute(name, "NumberOfReceivedMessages");
        Collector c = new Collector();
        Topic t = s.createTopic("counted", null);
        s.createTopicSubscriber(t, c, null, null);
        s.createTopicPublisher(t, null, null).publish(msg("count me"));
        assertEquals("count me", c.next());
        assertEquals(sent + 1, mbs.getAttribute(name, "NumberOfSentMessages"));
        // Publishing and receiving on one session count one sent and one received message.
        assertEquals(received + 1, mbs.getAttribute(name, "NumberOfReceivedMessages"));
        s.close();
    }

    @Test
    public void localSessionWorksOnTheNode() throws Exception {
        // A local session made with the node's host and port publishes to and receives from its
        // own topic.
        Session local = factory.createLocalSession("internal1", "localhost", port, null);
        Collector c = new Collector();
        Topic t = local.createTopic("local", null);
        local.createTopicSubscriber(t, c, null, null);
        local.createTopicPublisher(t, null, null).publish(msg("local"));
        assertEquals("local", c.next());
        local.close();
    }
}
