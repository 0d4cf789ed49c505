/*
 * Stand-in for the feed server's broadcast side, on ZeroMQ: the control ROUTER that answers the
 * client's encrypted requests, the market-data XPUB (manual mode, so that a client subscribed by
 * its one-time topic also gets the streaming updates of the real topic), and the snapshot and
 * recovery publishers. One thread owns every socket.
 */
package com.telsaren.bdf.stubs;

import com.telsaren.bdf.toolkit.internal.messages.json.ConfigurationRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.SnapshotRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.SubscribeRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.TimeRecoveryRequest;
import com.telsaren.bdf.toolkit.internal.messages.zmq.ControlMessage.ControlMessageType;
import com.telsaren.bdf.toolkit.internal.messages.zmq.RecoveryMessage.RecoveryMessageType;
import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage.StreamingMessageType;
import com.telsaren.bdf.util.BinaryConverter;
import com.telsaren.bdf.util.EncryptionHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

class BroadcastRouter implements Runnable
{
    private static final Logger logger = LogManager.getLogger(BroadcastRouter.class);
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final String OK = "OK";
    private static final String NOT_FOUND = "NOT_FOUND";
    private static final byte PROTOCOL = 2;
    /** How long an unsubscription waits for a logout that would make it part of a disconnect. */
    private static final long UNSUBSCRIBE_DELAY_MS = 300;

    /** A logged-in client connection: its ZeroMQ routing id and its session key. */
    private static class Session
    {
        final byte[] id;
        final EncryptionHandler cryptor;

        Session(byte[] id, EncryptionHandler cryptor)
        {
            this.id = id;
            this.cryptor = cryptor;
        }
    }

    /** A request waiting for the client to subscribe to its one-time topic. */
    private static class Request
    {
        final Session session;
        final byte[] requestId;
        final String topic;
        final boolean snapshot;
        final long startNs;
        final long endNs;
        boolean active;
        /** When an unsubscription of this request is answered. */
        long unsubscribeAtMs;

        Request(Session session, byte[] requestId, String topic, boolean snapshot, long startNs, long endNs)
        {
            this.session = session;
            this.requestId = requestId;
            this.topic = topic;
            this.snapshot = snapshot;
            this.startNs = startNs;
            this.endNs = endNs;
        }
    }

    private final FeedServerStub.Settings m_settings;
    private final TopicStore m_store;
    private final SecureRandom m_random = new SecureRandom();
    private final Map<String, Session> m_sessions = new ConcurrentHashMap<>();
    private final Map<String, Request> m_subscriptions = new HashMap<>();
    private final Map<String, Request> m_snapshots = new HashMap<>();
    private final Map<String, Request> m_recoveries = new HashMap<>();
    private final Map<String, Request> m_unsubscribed = new HashMap<>();
    private final ZContext m_context = new ZContext();
    private final ZMQ.Socket m_control;
    private final ZMQ.Socket m_market;
    private final ZMQ.Socket m_snapshot;
    private final ZMQ.Socket m_recovery;
    private final Thread m_thread;
    private volatile boolean m_running = true;
    /** Whether stopping tells the connected clients; a kill goes away without a word. */
    private volatile boolean m_notify = true;

    BroadcastRouter(FeedServerStub.Settings settings, TopicStore store)
    {
        m_settings = settings;
        m_store = store;
        m_control = bind(SocketType.ROUTER, settings.controlPort);
        m_market = m_context.createSocket(SocketType.XPUB);
        m_market.setXpubManual(true);
        bind(m_market, settings.marketPort);
        m_snapshot = bind(SocketType.XPUB, settings.snapshotPort);
        m_recovery = bind(SocketType.XPUB, settings.recoveryPort);
        m_thread = new Thread(this, "BroadcastRouter");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    private ZMQ.Socket bind(SocketType type, int port)
    {
        return bind(m_context.createSocket(type), port);
    }

    private ZMQ.Socket bind(ZMQ.Socket socket, int port)
    {
        socket.setLinger(0);
        socket.bind("tcp://" + m_settings.host + ":" + port);
        return socket;
    }

    /** Registers the session key of a new connection and returns the connection's id. */
    UUID openSession(byte[] key)
    {
        byte[] id = new byte[16];
        do
        {
            m_random.nextBytes(id);
        }
        while (id[0] == 0);
        m_sessions.put(BinaryConverter.toHex(id), new Session(id, new EncryptionHandler(key)));
        return BinaryConverter.toUUID(id);
    }

    /** Tells every connected client that the server goes down, then closes the sockets. */
    void stop()
    {
        m_running = false;
        try
        {
            m_thread.join(5000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Closes the sockets without telling the connected clients, as a crash would. */
    void kill()
    {
        m_notify = false;
        stop();
    }

    @Override
    public void run()
    {
        ZMQ.Poller poller = m_context.createPoller(4);
        poller.register(m_control, ZMQ.Poller.POLLIN);
        poller.register(m_market, ZMQ.Poller.POLLIN);
        poller.register(m_snapshot, ZMQ.Poller.POLLIN);
        poller.register(m_recovery, ZMQ.Poller.POLLIN);
        long nextUpdate = System.currentTimeMillis() + m_settings.updateMillis;
        while (m_running && !Thread.currentThread().isInterrupted())
        {
            poller.poll(50);
            try
            {
                if (poller.pollin(0))
                    handleControl(ZMsg.recvMsg(m_control));
                if (poller.pollin(1))
                    handleMarketSubscription(m_market.recv());
                if (poller.pollin(2))
                    handleSnapshotSubscription(m_snapshot.recv());
                if (poller.pollin(3))
                    handleRecoverySubscription(m_recovery.recv());
                sendUnsubscribeResponses();
                if (System.currentTimeMillis() >= nextUpdate)
                {
                    publishUpdates();
                    nextUpdate = System.currentTimeMillis() + m_settings.updateMillis;
                }
            }
            catch (RuntimeException e)
            {
                logger.error("Failed to handle a message", e);
            }
        }
        if (m_notify)
        {
            for (Session session : m_sessions.values())
            {
                ZMsg msg = reply(session.id, ControlMessageType.ForceDisconnect);
                msg.add("Server shutting down");
                msg.send(m_control);
            }
        }
        m_control.setLinger(1000);
        poller.close();
        m_context.close();
    }

    private static long nowNs()
    {
        Instant now = Instant.now();
        return TimeUnit.SECONDS.toNanos(now.getEpochSecond()) + now.getNano();
    }

    private static byte[] header(byte type, long timeNs)
    {
        return ByteBuffer.allocate(9).put((byte) (PROTOCOL << 4 | type)).putLong(timeNs).array();
    }

    private static byte[] littleEndian(int value, int size)
    {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
        byte[] bytes = new byte[size];
        System.arraycopy(buffer.array(), 0, bytes, 0, size);
        return bytes;
    }

    private static ZMsg reply(byte[] identity, ControlMessageType type)
    {
        ZMsg msg = new ZMsg();
        msg.add(identity);
        msg.add(header(type.type(), nowNs()));
        return msg;
    }

    private static ZMsg reply(byte[] identity, ControlMessageType type, byte[] requestId, String code, String key)
    {
        ZMsg msg = reply(identity, type);
        msg.add(requestId);
        msg.add(code);
        msg.add(key);
        return msg;
    }

    /** Frames: routing id, request id, IV, encrypted JSON. */
    private void handleControl(ZMsg msg)
    {
        byte[] identity = msg.pop().getData();
        byte[] requestId = msg.pop().getData();
        byte[] iv = msg.pop().getData();
        byte[] payload = msg.pop().getData();
        Session session = m_sessions.get(BinaryConverter.toHex(identity));
        if (session == null)
        {
            reply(identity, ControlMessageType.RequestResponse, requestId, "REQUEST_FAIL_NO_CONNECTION", "Unknown connection").send(m_control);
            return;
        }
        byte[] json = session.cryptor.decrypt(payload, iv);
        String type;
        try
        {
            type = jsonMapper.readTree(json).path("message_type").asText();
        }
        catch (IOException e)
        {
            logger.warn("Undecodable control request - {}", e.getMessage());
            return;
        }
        switch (type)
        {
            case "login_request":
                reply(identity, ControlMessageType.LoginResponse, requestId, OK, "login").send(m_control);
                break;
            case "heartbeat":
                ZMsg heartbeat = reply(identity, ControlMessageType.Heartbeat);
                heartbeat.add(requestId);
                heartbeat.send(m_control);
                break;
            case "logout_request":
                m_sessions.remove(BinaryConverter.toHex(identity));
                m_subscriptions.values().removeIf(req -> req.session == session);
                reply(identity, ControlMessageType.LogoutResponse, requestId, OK, "logout").send(m_control);
                break;
            case "configuration_request":
                sendFile(identity, requestId, new ConfigurationRequest(json).getKey());
                break;
            case "subscribe_request":
            {
                SubscribeRequest req = new SubscribeRequest(json);
                grant(m_subscriptions, ControlMessageType.SubscribePermissionResponse, null,
                        new Request(session, requestId, req.getTopic(), req.isSnapshotRequired(), 0, 0));
                break;
            }
            case "snapshot_request":
            {
                SnapshotRequest req = new SnapshotRequest(json);
                grant(m_snapshots, ControlMessageType.SnapshotPermissionResponse, ControlMessageType.SnapshotResponse,
                        new Request(session, requestId, req.getTopic(), true, 0, 0));
                break;
            }
            case "time_recovery_request":
            {
                TimeRecoveryRequest req = new TimeRecoveryRequest(json);
                // The window is given in whole seconds since the epoch; its last second is included.
                long startNs = TimeUnit.SECONDS.toNanos(Long.parseLong(req.getStartEpoch()));
                long endNs = TimeUnit.SECONDS.toNanos(Long.parseLong(req.getEndEpoch()) + 1) - 1;
                grant(m_recoveries, ControlMessageType.RecoveryPermissionResponse, ControlMessageType.RecoveryResponse,
                        new Request(session, requestId, req.getTopic(), false, startNs, endNs));
                break;
            }
            default:
                logger.warn("Unexpected control request: {}", new String(json, StandardCharsets.UTF_8));
        }
    }

    private void sendFile(byte[] identity, byte[] requestId, String name)
    {
        Path file = m_settings.configDir.resolve(name).normalize();
        if (!file.getParent().equals(m_settings.configDir.normalize()) || !Files.isRegularFile(file))
        {
            ZMsg msg = reply(identity, ControlMessageType.ConfigurationResponse, requestId, NOT_FOUND, "No such file");
            msg.add(name);
            msg.send(m_control);
            return;
        }
        try
        {
            String content = Files.readString(file);
            ZMsg msg = reply(identity, ControlMessageType.ConfigurationResponse, requestId, OK, name);
            msg.add(name);
            msg.add(content);
            msg.send(m_control);
        }
        catch (IOException e)
        {
            logger.warn("Unable to read {} - {}", file, e.getMessage());
        }
    }

    /**
     * Answers a request with a permission response that carries a new encrypted one-time topic,
     * and, where the flow has one, the response that follows it. Market data and recovery refuse a
     * topic with no known topic under it; a snapshot of one ends in a snapshot error instead.
     */
    private void grant(Map<String, Request> pending, ControlMessageType permission, ControlMessageType response, Request req)
    {
        byte[] identity = req.session.id;
        if (permission != ControlMessageType.SnapshotPermissionResponse && m_store.topicsUnder(req.topic).isEmpty())
        {
            ZMsg msg = reply(identity, permission, req.requestId, NOT_FOUND, "Unknown topic");
            msg.add(req.topic);
            msg.send(m_control);
            return;
        }
        String ott = UUID.randomUUID().toString();
        byte[] iv = req.session.cryptor.generateIV();
        ZMsg msg = reply(identity, permission, req.requestId, OK, "granted");
        msg.add(req.topic);
        if (permission == ControlMessageType.SubscribePermissionResponse)
            msg.add(littleEndian(m_settings.marketPort, 2));
        msg.add(iv);
        msg.add(req.session.cryptor.encrypt(ott.getBytes(StandardCharsets.US_ASCII), iv));
        pending.put(ott, req);
        msg.send(m_control);
        if (response != null)
        {
            ZMsg done = reply(identity, response, req.requestId, OK, "accepted");
            done.add(req.topic);
            done.send(m_control);
        }
    }

    /**
     * A subscription frame from a market-data client: 1 or 0, then the one-time topic. In manual
     * mode the socket routes nothing by itself; a subscribe or unsubscribe call applies to the pipe
     * the frame came from. This library drops the first byte of what those calls are given.
     */
    private void handleMarketSubscription(byte[] frame)
    {
        String ott = oneTimeTopic(frame);
        Request req = m_subscriptions.get(ott);
        if (req == null)
            return;
        if (frame[0] == 1)
        {
            m_market.subscribe(routed(ott));
            m_market.subscribe(routed(req.topic));
            // A client replays its subscriptions after a reconnect; those get no second answer.
            if (req.active)
                return;
            req.active = true;
            ZMsg msg = reply(req.session.id, ControlMessageType.SubscribeResponse);
            msg.add(ott);
            msg.add(OK);
            msg.add("subscribed");
            msg.add(req.topic);
            msg.send(m_control);
            if (req.snapshot)
                sendSnapshot(m_market, ott, req);
        }
        else if (frame[0] == 0)
        {
            m_market.unsubscribe(routed(ott));
            m_market.unsubscribe(routed(req.topic));
            m_subscriptions.remove(ott);
            if (req.active)
            {
                req.unsubscribeAtMs = System.currentTimeMillis() + UNSUBSCRIBE_DELAY_MS;
                m_unsubscribed.put(ott, req);
            }
        }
    }

    /** The one-time topic of a subscription frame, after its leading 1 or 0. */
    private static String oneTimeTopic(byte[] frame)
    {
        return new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII);
    }

    private static byte[] routed(String topic)
    {
        byte[] bytes = topic.getBytes(StandardCharsets.US_ASCII);
        byte[] routed = new byte[bytes.length + 1];
        routed[0] = 1;
        System.arraycopy(bytes, 0, routed, 1, bytes.length);
        return routed;
    }

    /**
     * Answers unsubscriptions whose delay has passed, unless the client logged out meanwhile: a
     * disconnect unsubscribes everything and expects no answers.
     */
    private void sendUnsubscribeResponses()
    {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Request>> it = m_unsubscribed.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Request> entry = it.next();
            Request req = entry.getValue();
            if (req.unsubscribeAtMs > now)
                continue;
            it.remove();
            if (!m_sessions.containsKey(BinaryConverter.toHex(req.session.id)))
                continue;
            ZMsg msg = reply(req.session.id, ControlMessageType.UnsubscribeResponse);
            msg.add(entry.getKey());
            msg.add(OK);
            msg.add("unsubscribed");
            msg.add(req.topic);
            msg.send(m_control);
        }
    }

    private void handleSnapshotSubscription(byte[] frame)
    {
        if (frame[0] != 1)
            return;
        String ott = oneTimeTopic(frame);
        Request req = m_snapshots.remove(ott);
        if (req != null)
            sendSnapshot(m_snapshot, ott, req);
    }

    /**
     * One snapshot update per known topic under the request's topic, each with the one-time
     * topic in front of its own, then the count; a topic with nothing under it gets an error.
     */
    private void sendSnapshot(ZMQ.Socket socket, String ott, Request req)
    {
        List<String> topics = m_store.topicsUnder(req.topic);
        long now = nowNs();
        if (topics.isEmpty())
        {
            ZMsg msg = new ZMsg();
            msg.add(ott);
            msg.add(header(StreamingMessageType.SnapshotError.type(), now));
            msg.add(req.requestId);
            msg.add(req.topic);
            msg.add("Unknown topic " + req.topic);
            msg.send(socket);
            return;
        }
        for (String topic : topics)
        {
            ZMsg msg = new ZMsg();
            msg.add(ott + "|" + topic);
            msg.add(header(StreamingMessageType.SnapshotUpdate.type(), now));
            msg.add(req.requestId);
            msg.add(OK);
            msg.add(m_store.snapshot(topic, now));
            msg.send(socket);
        }
        ZMsg complete = new ZMsg();
        complete.add(ott);
        complete.add(header(StreamingMessageType.SnapshotComplete.type(), now));
        complete.add(req.requestId);
        complete.add(OK);
        complete.add(littleEndian(topics.size(), 4));
        complete.send(socket);
    }

    /** Replays the published updates in the request's window, each with its own time, then the count. */
    private void handleRecoverySubscription(byte[] frame)
    {
        if (frame[0] != 1)
            return;
        String ott = oneTimeTopic(frame);
        Request req = m_recoveries.remove(ott);
        if (req == null)
            return;
        List<TopicStore.Update> updates = m_store.history(req.topic, req.startNs, req.endNs);
        for (TopicStore.Update update : updates)
        {
            ZMsg msg = new ZMsg();
            msg.add(ott);
            msg.add(header(RecoveryMessageType.RecoveryUpdate.type(), update.timeNs));
            msg.add(update.payload);
            msg.send(m_recovery);
        }
        ZMsg complete = new ZMsg();
        complete.add(ott);
        complete.add(header(RecoveryMessageType.RecoveryComplete.type(), nowNs()));
        complete.add(littleEndian(updates.size(), 4));
        complete.send(m_recovery);
    }

    /** Publishes one update for every known topic that an active subscription covers. */
    private void publishUpdates()
    {
        List<String> prefixes = new ArrayList<>();
        for (Request req : m_subscriptions.values())
        {
            if (req.active)
                prefixes.add(req.topic);
        }
        for (String topic : m_store.topicsUnder(""))
        {
            if (prefixes.stream().noneMatch(topic::startsWith))
                continue;
            TopicStore.Update update = m_store.nextUpdate(topic, nowNs());
            ZMsg msg = new ZMsg();
            msg.add(topic);
            msg.add(header(StreamingMessageType.StreamingUpdate.type(), update.timeNs));
            msg.add(update.payload);
            msg.send(m_market);
        }
    }
}
