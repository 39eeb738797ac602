/*
 * Runs a small node that answers the client wire protocol over TcpServer, keeping clients, topics,
 * queues, publishers and senders in maps guarded by the node's monitor. onMessage needs each frame
 * to start with version byte 1, then dispatches on the opcode byte. Replies go back through Frame
 * in the same layout, with big-endian numbers and writeUTF strings. Same-named topics and queues
 * are shared, and one counter hands out handles of every kind, while subscriber and receiver
 * handles reuse the request id. Queued messages get per-queue sequence numbers, expire by wall
 * clock and are replayed from a chosen position when a receiver opens.
 */
package csbnode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

import alleTia.EventType;
import alleTia.MinaMessageListener;
import alleTia.SessionEvent;
import alleTia.SessionEventListener;
import simpleMinaServer.TcpServer;

/**
 * STAND-IN for the CSB node, which is not part of this repository. A small working node that
 * speaks the client's wire protocol over the project's own simpleMinaServer.TcpServer: clients,
 * topics, stored queues with sequence numbers, expiry and acks, time delta, suspend / resume,
 * redirect, and a UDP monitoring port. It is for running the samples and the tests only.
 *
 * Start: java -cp "target/classes:target/test-classes:target/dependency/*" csbnode.StandInNode [port]
 * Settings (system properties): csb.node.redirect=host:port answers every register with a
 * redirect there; csb.node.timeDelta=ms is the clock offset that the time delta returns.
 * Console: freeze, unfreeze, drop.
 */
public class StandInNode implements SessionEventListener, MinaMessageListener {

    public static final int MONITOR_PORT = 10123;

    static final class Topic {
        final int handle;
        final Map<Client, Integer> subscribers = new LinkedHashMap<Client, Integer>();
        Topic(int handle) { this.handle = handle; }
    }

    static final class Publisher {
        final Topic topic;
        long nextMsgNo = 0;
        Publisher(Topic topic) { this.topic = topic; }
    }

    static final class StoredMessage {
        final long seq;
        final String senderId;
        final int senderHandle;
        final long senderMsgNo;
        final byte[] payload;
        final long expiry;
        StoredMessage(long seq, String senderId, int senderHandle, long senderMsgNo, byte[] payload, long expiry) {
            this.seq = seq; this.senderId = senderId; this.senderHandle = senderHandle;
            this.senderMsgNo = senderMsgNo; this.payload = payload; this.expiry = expiry;
        }
    }

    static final class Queue {
        final String name;
        final int handle;
        final List<StoredMessage> messages = new ArrayList<StoredMessage>();
        final Map<Client, Integer> receivers = new LinkedHashMap<Client, Integer>();
        long nextSeq = 0;
        Queue(String name, int handle) { this.name = name; this.handle = handle; }

        /** Drops expired messages; what is left is in sequence order. */
        List<StoredMessage> live() {
            long now = System.currentTimeMillis();
            for (Iterator<StoredMessage> it = messages.iterator(); it.hasNext();) {
                if (it.next().expiry <= now) it.remove();
            }
            return messages;
        }
    }

    /** One connection and the objects it opened. */
    static final class Client {
        final IoSession session;
        String id;
        final Map<Integer, Topic> subscribers = new HashMap<Integer, Topic>();
        final Map<Integer, Queue> receivers = new HashMap<Integer, Queue>();
        final List<Integer> publishers = new ArrayList<Integer>();
        final List<Integer> senders = new ArrayList<Integer>();
        Client(IoSession session) { this.session = session; }
    }

    private final TcpServer _server;
    private final String _redirect = System.getProperty("csb.node.redirect");
    private final int _timeDelta = Integer.getInteger("csb.node.timeDelta", 0);
    private final CharsetDecoder _utf8 = StandardCharsets.UTF_8.newDecoder();
    private final Map<IoSession, Client> _clients = new LinkedHashMap<IoSession, Client>();
    private final Map<String, Topic> _topicsByName = new HashMap<String, Topic>();
    private final Map<Integer, Topic> _topics = new HashMap<Integer, Topic>();
    private final Map<String, Queue> _queuesByName = new HashMap<String, Queue>();
    private final Map<Integer, Queue> _queues = new HashMap<Integer, Queue>();
    private final Map<Integer, Publisher> _publishers = new HashMap<Integer, Publisher>();
    private final Map<Integer, Queue> _senders = new HashMap<Integer, Queue>();
    private int _nextHandle = 1;
    private int _nextClientId = 1;

    public StandInNode(int port) throws IOException {
        _server = new TcpServer(null, port, this);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9123;
        StandInNode node = new StandInNode(port);
        node.startMonitorPort(MONITOR_PORT);
        System.out.println("Stand-in CSB node listening on port " + port
                + (node._redirect != null ? ", redirecting to " + node._redirect : "")
                + ". Console: freeze, unfreeze, drop");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            node.command(line.trim());
        }
    }

    /** A console command: freeze, unfreeze or drop. */
    public void command(String cmd) {
        if (cmd.equals("freeze") || cmd.equals("unfreeze")) {
            for (IoSession s : sessions()) {
                _server.sendMessage(s, ByteBuffer.wrap(new byte[] {1, (byte) (cmd.equals("freeze") ? 31 : 32)}));
            }
            System.out.println("Sent " + cmd + " to clients");
        } else if (cmd.equals("drop")) {
            for (IoSession s : sessions()) {
                s.closeNow();
            }
            System.out.println("Dropped client connections");
        } else if (cmd.length() > 0) {
            System.out.println("Unknown command " + cmd + " (freeze, unfreeze, drop)");
        }
    }

    /** Stops listening and closes every connection. */
    public void close() {
        _server.close();
    }

    private synchronized List<IoSession> sessions() {
        return new ArrayList<IoSession>(_clients.keySet());
    }

    /** Listens for Monitor's requests: a 4-byte int, 0 queue statistics, 1 node statistics. */
    public void startMonitorPort(int udpPort) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(udpPort);
        } catch (IOException e) {
            System.out.println("Monitoring port " + udpPort + " not available: " + e);
            return;
        }
        Thread t = new Thread("monitor-port") {
            public void run() {
                byte[] data = new byte[64];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    if (packet.getLength() >= 4) {
                        System.out.println(statistics(ByteBuffer.wrap(data).getInt()));
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    synchronized String statistics(int request) {
        StringBuilder sb = new StringBuilder();
        if (request == 0) {
            sb.append("Queue statistics: ").append(_queues.size()).append(" queues");
            for (Queue q : _queues.values()) {
                sb.append("\n  ").append(q.name).append(" handle ").append(q.handle).append(": ")
                  .append(q.live().size()).append(" stored, ").append(q.nextSeq).append(" sent, ")
                  .append(q.receivers.size()).append(" receivers");
            }
        } else if (request == 1) {
            sb.append("Node statistics: ").append(_clients.size()).append(" clients, ")
              .append(_topics.size()).append(" topics, ").append(_queues.size()).append(" queues, ")
              .append(_publishers.size()).append(" publishers, ").append(_senders.size()).append(" senders");
        } else {
            sb.append("Unknown monitor request ").append(request);
        }
        return sb.toString();
    }

    /* ---------------------------- connections ---------------------------- */

    public void onEvent(SessionEvent event) {
        IoSession s = event.getSession();
        if (event.getType() == EventType.SESSION_CREATED) {
            synchronized (this) {
                _clients.put(s, new Client(s));
            }
            _server.setMsgListener(s, this);
        } else if (event.getType() == EventType.SESSION_CLOSED) {
            dropClient(s);
        }
    }

    private synchronized void dropClient(IoSession s) {
        Client c = _clients.remove(s);
        if (c == null) return;
        for (Topic t : c.subscribers.values()) t.subscribers.remove(c);
        for (Queue q : c.receivers.values()) q.receivers.remove(c);
        for (Integer h : c.publishers) _publishers.remove(h);
        for (Integer h : c.senders) _senders.remove(h);
    }

    /* ---------------------------- requests ---------------------------- */

    public synchronized void onMessage(IoSession s, IoBuffer in) {
        Client c = _clients.get(s);
        if (c == null || in.get() != 1) return;
        byte op = in.get();
        try {
            switch (op) {
                case 0: case 29: register(c, op, in); break;
                case 2: createTopic(c, in); break;
                case 10: createQueue(c, in, 11, true); break;
                case 25: createQueue(c, in, 26, false); break;
                case 4: createPublisher(c, in); break;
                case 6: createSubscriber(c, in); break;
                case 12: createSender(c, in); break;
                case 16: createReceiver(c, in); break;
                case 27: reply(c, 28, in.getInt(), _timeDelta); break;
                case 9: publish(c, in); break;
                case 14: send(c, in); break;
                case 15: deleteSent(in); break;
                case 18: deleteReceived(c, in); break;
                case 19: closePublisher(c, in.getInt()); break;
                case 20: { Topic t = c.subscribers.remove(in.getInt()); if (t != null) t.subscribers.remove(c); break; }
                case 21: { Integer h = in.getInt(); _senders.remove(h); c.senders.remove(h); break; }
                case 22: { Queue q = c.receivers.remove(in.getInt()); if (q != null) q.receivers.remove(c); break; }
                case 23: dropClient(s); break;
                default: System.out.println("Unknown op " + op + " from " + c.id);
            }
        } catch (CharacterCodingException e) {
            System.out.println("Bad string in op " + op + ": " + e);
        }
    }

    private void register(Client c, byte op, IoBuffer in) throws CharacterCodingException {
        int reqId = in.getInt();
        Frame f = new Frame(1).i(reqId);
        if (_redirect != null) {
            f.b(2).utf(_redirect.split(":")[0]).i(Integer.parseInt(_redirect.split(":")[1]));
        } else {
            c.id = (op == 29) ? in.getPrefixedString(2, _utf8) : "Client" + (_nextClientId++) + "_" + System.currentTimeMillis();
            f.b(1).utf(c.id);
        }
        f.send(c);
    }

    private void createTopic(Client c, IoBuffer in) throws CharacterCodingException {
        int reqId = in.getInt();
        String name = in.getPrefixedString(2, _utf8);
        Topic t = _topicsByName.get(name);
        if (t == null) {
            t = new Topic(_nextHandle++);
            _topicsByName.put(name, t);
            _topics.put(t.handle, t);
        }
        reply(c, 3, reqId, t.handle);
    }

    private void createQueue(Client c, IoBuffer in, int replyOp, boolean create) throws CharacterCodingException {
        int reqId = in.getInt();
        String name = in.getPrefixedString(2, _utf8);
        Queue q = _queuesByName.get(name);
        if (q == null && create) {
            q = new Queue(name, _nextHandle++);
            _queuesByName.put(name, q);
            _queues.put(q.handle, q);
        }
        if (q == null) {
            fail(c, replyOp, reqId, "No queue named " + name);
        } else {
            reply(c, replyOp, reqId, q.handle);
        }
    }

    private void createPublisher(Client c, IoBuffer in) {
        int reqId = in.getInt();
        Topic t = _topics.get(in.getInt());
        if (t == null) {
            fail(c, 5, reqId, "Unknown topic handle");
            return;
        }
        int handle = _nextHandle++;
        _publishers.put(handle, new Publisher(t));
        c.publishers.add(handle);
        reply(c, 5, reqId, handle);
    }

    private void createSubscriber(Client c, IoBuffer in) {
        int reqId = in.getInt();
        Topic t = _topics.get(in.getInt());
        if (t == null) {
            fail(c, 7, reqId, "Unknown topic handle");
            return;
        }
        c.subscribers.put(reqId, t);
        t.subscribers.put(c, reqId);
        reply(c, 7, reqId, reqId);
    }

    private void createSender(Client c, IoBuffer in) {
        int reqId = in.getInt();
        Queue q = _queues.get(in.getInt());
        if (q == null) {
            fail(c, 13, reqId, "Unknown queue handle");
            return;
        }
        int handle = _nextHandle++;
        _senders.put(handle, q);
        c.senders.add(handle);
        reply(c, 13, reqId, handle);
    }

    private void createReceiver(Client c, IoBuffer in) {
        int reqId = in.getInt();
        Queue q = _queues.get(in.getInt());
        byte pos = in.get();
        if (q == null) {
            fail(c, 17, reqId, "Unknown queue handle");
            return;
        }
        List<StoredMessage> stored = q.live();
        int from;
        if (pos == 0) {
            from = in.getInt();
        } else if (pos == 1) {
            from = stored.size() + in.getInt();
        } else {
            long seq = in.getLong();
            for (from = 0; from < stored.size() && stored.get(from).seq < seq; from++);
        }
        from = Math.max(0, Math.min(from, stored.size()));
        c.receivers.put(reqId, q);
        q.receivers.put(c, reqId);
        reply(c, 17, reqId, reqId);
        for (StoredMessage m : stored.subList(from, stored.size())) {
            deliver(c, 1, reqId, m.payload, m.senderId, m.seq);
        }
    }

    private void publish(Client c, IoBuffer in) {
        Publisher p = _publishers.get(in.getInt());
        byte[] payload = new byte[in.getInt()];
        in.get(payload);
        if (p == null) return;
        long msgNo = p.nextMsgNo++;
        for (Map.Entry<Client, Integer> e : p.topic.subscribers.entrySet()) {
            deliver(e.getKey(), 0, e.getValue(), payload, c.id, msgNo);
        }
    }

    private void send(Client c, IoBuffer in) {
        int senderHandle = in.getInt();
        long senderMsgNo = in.getLong();
        long expMillis = in.getLong();
        byte[] payload = new byte[in.getInt()];
        in.get(payload);
        Queue q = _senders.get(senderHandle);
        if (q == null) return;
        StoredMessage m = new StoredMessage(q.nextSeq++, c.id, senderHandle, senderMsgNo, payload,
                System.currentTimeMillis() + expMillis);
        q.live().add(m);
        new Frame(24).b(1).i(senderHandle).b(0).l(senderMsgNo).send(c);
        for (Map.Entry<Client, Integer> e : q.receivers.entrySet()) {
            deliver(e.getKey(), 1, e.getValue(), payload, c.id, m.seq);
        }
    }

    private void deleteSent(IoBuffer in) {
        int senderHandle = in.getInt();
        long senderMsgNo = in.getLong();
        Queue q = _senders.get(senderHandle);
        if (q == null) return;
        for (Iterator<StoredMessage> it = q.messages.iterator(); it.hasNext();) {
            StoredMessage m = it.next();
            if (m.senderHandle == senderHandle && m.senderMsgNo == senderMsgNo) it.remove();
        }
    }

    private void deleteReceived(Client c, IoBuffer in) {
        Queue q = c.receivers.get(in.getInt());
        long seq = in.getLong();
        if (q == null) return;
        for (Iterator<StoredMessage> it = q.messages.iterator(); it.hasNext();) {
            if (it.next().seq == seq) it.remove();
        }
    }

    private void closePublisher(Client c, int handle) {
        _publishers.remove(handle);
        c.publishers.remove((Integer) handle);
    }

    /* ---------------------------- replies ---------------------------- */

    private void reply(Client c, int op, int reqId, int value) {
        new Frame(op).i(reqId).b(1).i(value).send(c);
    }

    private void fail(Client c, int op, int reqId, String reason) {
        new Frame(op).i(reqId).b(0).utf(reason).send(c);
    }

    private void deliver(Client c, int channel, int handle, byte[] payload, String senderId, long msgNo) {
        Frame f = new Frame(8).b(channel).i(handle).i(payload.length);
        f.bytes.write(payload, 0, payload.length);
        f.utf(senderId).l(msgNo).send(c);
    }

    /** A node frame: version 1, the opcode, then the fields. */
    private final class Frame {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Frame(int op) { b(1).b(op); }

        Frame b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Frame i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Frame l(long v) { try { out.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }
        Frame utf(String v) { try { out.writeUTF(v); } catch (IOException e) { throw new IllegalStateException(e); } return this; }

        void send(Client c) {
            _server.sendMessage(c.session, ByteBuffer.wrap(bytes.toByteArray()));
        }
    }
}
