package com.telsaren.bdf.zmq;

import com.telsaren.bdf.util.BinaryConverter;

import java.util.UUID;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * Abstract base class for asynchronous ZeroMQ message channels. Implements router message handling as well as connect
 * and disconnect functionality.
 */
public abstract class ZPollRouter
{
    private final static Logger logger = LogManager.getLogger(ZPollRouter.class);
    private final static int DEFAULT_BATCH_SIZE = 1000;

    private enum MessageType implements RouterMessageType
    {
        Connect(0),
        Disconnect(1);

        private final byte m_id;

        MessageType(int id)
        {
            m_id = (byte) id;
        }

        public byte id()
        {
            return m_id;
        }
    }

    /**
     * Base ids are 0 and 1, so 2 is the first id free for subclasses.
     */
    protected final static byte LAST_ROUTER_MESSAGE_TYPE = (byte) MessageType.values().length;

    /**
     * Object used to create instances of ZeroMQ sockets
     */
    protected ZContext m_zmq;

    /**
     * Name of this channel. Used for debugging.
     */
    protected String m_name;

    /**
     * Polls for message events
     */
    private BatchPoller m_poller;

    /**
     * Socket used to receive connect/disconnect commands
     */
    private ZMQ.Socket m_router;

    /**
     * Socket used to send router messages
     */
    private ZMQ.Socket m_messageDealer;

    /**
     * Address to bind m_router to
     */
    private String m_routerAddr;

    /**
     * Represents the poll loop thread
     */
    private PollRouterThread m_pollingThread;

    /**
     * true if in polling loop
     */
    private volatile boolean m_polling;

    /**
     * Creates an instance of {@link ZPollRouter}. Uses the default batch size of 1000.
     * @param name name of this {@link ZPollRouter}
     * @param context ZContext in which this {@link ZPollRouter} will be created
     * @param messageDealer socket which will be used to send router messages. Must have DEALER socket type
     */
    public ZPollRouter(ZContext context, ZMQ.Socket messageDealer, String name)
    {
        this(context, messageDealer, name, DEFAULT_BATCH_SIZE);
    }

    /**
     * Creates an instance of {@link ZPollRouter} with the specified batch size. Constructor accepts a
     * router message dealer socket so that it can be shared across multiple channels.
     * @param context ZContext in which this {@link ZPollRouter} will be created
     * @param messageDealer socket which will be used to send router messages
     * @param name name of this {@link ZPollRouter} instance for debugging
     * @param batchSize size of message batches
     */
    public ZPollRouter(ZContext context, ZMQ.Socket messageDealer, String name, int batchSize)
    {
        // Check socket type. All router messages are assumed to be request-response so only need to use 1 DEALER
        if (messageDealer.getType() != SocketType.DEALER.type)
        {
            // The router side expects [identity][flag][type][args]. A DEALER adds no empty
            // delimiter frame, so the flag stays in the second position.
            throw new IllegalArgumentException("Invalid socket type: " + Integer.toString(messageDealer.getType()) +
                    ". Message dealer socket must have socket type DEALER (" +
                    Integer.toString(SocketType.DEALER.type) + ")");
        }

        m_zmq = context;
        m_name = name;
        m_routerAddr = "inproc://" + name + "BdfRouter";
        m_poller = new BatchPoller(context, batchSize);

        m_messageDealer = messageDealer;

        // No polling yet
        m_pollingThread = null;
        m_polling = false;
    }

    /**
     * Gets the name of this {@link ZPollRouter}
     * @return name
     */
    public String name()
    {
        return m_name;
    }

    /**
     * Safely stops polling on this {@link ZPollRouter}. Blocks until the message event loop terminates.
     */
    public void stop()
    {
        // Already terminated
        if (m_pollingThread == null)
        {
            // Calling stop when not started, or stopping twice, does nothing.
            return;
        }

        // Ask the polling thread to terminate, wait for completion
        m_polling = false;
        try
        {
            m_pollingThread.join();
        }
        catch (InterruptedException e)
        {
            logger.warn("[{}] Interrupted while waiting for polling thread to complete", m_name);
            // Restores the interrupt flag that join() cleared, and keeps the thread so a later
            // stop can wait for it.
            Thread.currentThread().interrupt();
            return;
        }

        m_pollingThread = null;
    }

    /**
     * Connect to a router at the given address.
     * @param addr address to connect to
     */
    public void connect(String addr)
    {
        connect(null, addr);
    }

    /**
     * Connect to a router at the given address using the given identity.
     * @param addr address to connect to
     * @param connectionId connection identity to use on the socket
     * @return true if the connection was successful, false otherwise
     */
    public boolean connect(UUID connectionId, String addr)
    {
        // Create connect command message
        ZMsg msg = new ZMsg();

        // Connection ID and address fields
        msg.add(BinaryConverter.fromUUID(connectionId));
        // A null address is sent as "", which handleConnectMessage answers with false.
        msg.addString(addr == null ? "" : addr);

        // Synchronous. Return true if socket correctly connects to specified endpoint
        return sendRouterMessage(MessageType.Connect, msg);
    }

    /**
     * Disconnect from a given address
     * @param addr address to disconnect from
     */
    public void disconnect(String addr)
    {
        // Create disconnect command message
        ZMsg msg = new ZMsg();

        // Disconnection address
        msg.add(addr == null ? "" : addr);

        // No response is read, so the caller never learns whether the disconnect was handled.
        sendRouterMessageAsync(MessageType.Disconnect, msg);
    }

    // Function called before the first message event loop iteration. Useful for creating and registering sockets
    // on the BatchPoller.
    protected abstract void beforePolling();

    /**
     * Function called when a Connect message is sent using connect(). Allows derived class to perform any necessary
     * actions when connecting to a remote address.
     * @param identity connection identifier
     * @param addr address to connect to
     * @return true on success, false otherwise
     */
    protected abstract boolean handleConnect(byte[] identity, String addr);

    /**
     * Function called when a Disconnect message is sent using disconnect(). Allows derived class to perform any
     * necessary actions when disconnecting from a remote address.
     * @param addr address to disconnect from
     */
    protected abstract void handleDisconnect(String addr);

    /**
     * Function called for router messages of a type not handled by this class.
     * @param type type of the router message
     * @param msg remaining message frames
     * @return true on success, false otherwise
     */
    protected abstract boolean handleRouterMsg(byte type, ZMsg msg);

    // Function called after the message event loop terminates. Useful for unregistering and closing sockets
    // created in beforePolling
    protected abstract void afterPolling();

    /**
     * Starts polling on a new {@link PollRouterThread}.
     */
    protected void start()
    {
        // Starting twice does nothing.
        if (m_pollingThread != null)
        {
            return;
        }

        // Create and start polling thread
        m_pollingThread = new PollRouterThread(m_name + "PollRouterThread", 1000);
        // start() returns only after the router is bound and beforePolling has run. The while loop
        // guards against spurious wakeups.
        synchronized (this)
        {
            m_pollingThread.start();

            // Wait for confirmation of initialization, or for the thread to end without it
            try
            {
                while (!m_polling && m_pollingThread.isAlive())
                    wait(100);
                if (!m_polling)
                    throw new IllegalStateException("[" + m_name + "] Polling thread failed to start");
            }
            catch (InterruptedException e)
            {
                logger.error("[{}] Interrupted during initialization", m_name);
            }
        }
    }

    protected void sendRouterMessageAsync(RouterMessageType type, ZMsg msg)
    {
        // The dealer may be shared by several routers, so it connects to this router's address
        // only for the duration of one message.
        m_messageDealer.connect(m_routerAddr);
        ZMsg routerMsg = formatRouterMessage(type, msg, false);
        routerMsg.send(m_messageDealer);
        m_messageDealer.disconnect(m_routerAddr);
    }

    /**
     * Sends a given router message and waits for the response. Used for access to this {@link ZPollRouter} from
     * another thread.
     * @param type type of the message to send
     * @param msg message to send
     * @return true on success
     */
    protected boolean sendRouterMessage(RouterMessageType type, ZMsg msg)
    {
        // Connect socket and add socket details to message
        m_messageDealer.connect(m_routerAddr);
        // Layout on the wire is [flag][type][args...]. The ROUTER prepends the sender identity on
        // receipt.
        ZMsg routerMsg = formatRouterMessage(type, msg, true);

        // Send message and wait for response
        routerMsg.send(m_messageDealer);
        // Blocks with no timeout until the polling thread replies.
        ZMsg response = ZMsg.recvMsg(m_messageDealer);

        // Disconnect messaging socket
        m_messageDealer.disconnect(m_routerAddr);

        // The reply is a single frame whose first byte is 1 on success.
        return response.pop().getData()[0] == 1;
    }

    protected boolean register(ZMQ.Socket socket, Consumer<ZMsg> handler)
    {
        return m_poller.register(socket, handler, ZMQ.Poller.POLLIN);
    }

    protected boolean unregister(ZMQ.Socket socket)
    {
        return m_poller.unregister(socket);
    }

    /**
     * Formats a router message of the specified type with the provided message contents
     * @param type type of the message to send
     * @param msg original message submitted by client. Should not contain socket identity frame.
     * @param responseWanted true if the sender waits for a response
     * @return formatted message
     */
    private ZMsg formatRouterMessage(RouterMessageType type, ZMsg msg, boolean responseWanted)
    {
        ZMsg routerMsg = new ZMsg();

        // Add command frames to message
        for (ZFrame frame : msg)
        {
            // Frames keep their order after the two header frames pushed below.
            routerMsg.add(frame);
        }

        // Pushes must be performed in reverse order
        routerMsg.push(new byte[] { type.id() });

        // Flag indicating whether or not a response is expected
        byte[] responseWantedFlag = responseWanted ? new byte[] { 1 } : new byte[] { 0 };
        // push prepends, so pushing the type and then the flag gives [flag][type][args], the order
        // processRouterMsg pops them in.
        routerMsg.push(responseWantedFlag);

        return routerMsg;
    }

    /**
     * Handles router message from remote client
     * @param msg router message
     */
    private void processRouterMsg(ZMsg msg)
    {
        // Parse the top-level fields from the message - Identity, response wanted flag, and listed arguments
        byte[] identity = msg.pop().getData();

        ZFrame responseWantedFrame = msg.pop();
        // Only a first byte of 1 gets a reply; any other value is treated as fire-and-forget.
        boolean responseWanted = responseWantedFrame.getData()[0] == 1;

        if (msg.isEmpty())
        {
            logger.warn("[{}] Received empty command message", m_name);
        }

        boolean success = false;
        // The first byte of the type frame selects the handler. Ids not owned by this class go to
        // the subclass.
        byte msgType = msg.pop().getData()[0];

        if (msgType == MessageType.Connect.id())
        {
            success = handleConnectMessage(msg);
        }
        else if (msgType == MessageType.Disconnect.id())
        {
            success = handleDisconnectMessage(msg);
        }
        else
        {
            success = handleRouterMsg(msgType, msg);
        }

        // The message is destroyed after dispatch, so handlers must not keep it.
        msg.destroy();

        if (responseWanted)
        {
            // Send response message
            ZMsg resp = new ZMsg();
            byte[] successFlag = success ? new byte[] { 1 } : new byte[] { 0 };
            resp.push(successFlag);
            // The identity frame is pushed last so it comes first, which the ROUTER uses to route
            // the reply back to the sender.
            resp.push(identity);
            resp.send(m_router);
            resp.destroy();
        }
    }

    /**
     * Handles connect router messages. Attempts to connect to an endpoint with the specified identity
     * @param msg message containing parameters for the connect operation
     * @return true on success, false otherwise
     */
    private boolean handleConnectMessage(ZMsg msg)
    {
        // Verify frame count is correct (identity + connection string)
        if (msg.size() != 2)
        {
            // Expects exactly two frames: identity, then address.
            logger.warn("Invalid message size for Connect router message. Message: {}", msg);
            return false;
        }

        // Parse the connection identity
        byte[] identity = msg.pop().getData();

        // Retrieve the connection string from the message
        String addr = msg.pop().getString(ZMQ.CHARSET);
        if (addr.isEmpty())
        {
            // An empty address fails without calling handleConnect.
            return false;
        }

        return handleConnect(identity, addr);
    }

    /**
     * Handles disconnect router messages. Attempts to disconnect from the specified endpoint.
     * @param msg message containing parameters for the disconnect operation
     * @return true on success, false otherwise
     */
    private boolean handleDisconnectMessage(ZMsg msg)
    {
        // Verify frame count is correct (connection string)
        if (msg.size() != 1)
        {
            logger.warn("Invalid message size for Disconnect router message. Message: {}", msg);
            return false;
        }

        // Retrieve the connection string from the message
        String addr = msg.pop().getString(ZMQ.CHARSET);
        // An empty address is skipped, yet the call still reports success.
        if (!addr.isEmpty())
        {
            handleDisconnect(addr);
        }

        return true;
    }

    /**
     * Defines the interface implemented by router message type enums. Requires only one function that returns the
     * byte ID of the message type.
     */
    protected interface RouterMessageType
    {
        byte id();
    }

    /**
     * Thread that polls for router messages
     */
    private final class PollRouterThread extends Thread
    {
        private final long m_timeout;

        /**
         * Creates an instance of {@link PollRouterThread}.
         * @param name name of this thread
         * @param timeout polling timeout
         */
        public PollRouterThread(String name, long timeout)
        {
            super(name);
            m_timeout = timeout;
        }

        // Poll thread
        @Override
        public void run()
        {
            // Create routing sockets
            // DEALER = multiple clients - multiple servers, REQ = 1 client - 1 server
            m_router = m_zmq.createSocket(SocketType.ROUTER);
            // The router's own identity is the bytes of its address.
            m_router.setIdentity(m_routerAddr.getBytes());
            m_router.bind(m_routerAddr);
            // The handler runs on this thread, the only one calling poll, so all router and
            // subclass socket work happens here.
            register(m_router, msg -> processRouterMsg(msg));

            // Do any activities necessary before entering recv loop
            beforePolling();

            // Inform parent thread that polling is starting
            synchronized (ZPollRouter.this)
            {
                m_polling = true;
                // Wakes start(), which is waiting on the same monitor.
                ZPollRouter.this.notify();
            }

            // Poll for messages
            while (m_polling)
                m_poller.poll(m_timeout);

            // Do cleanup before shutting down
            unregister(m_router);
            // The router is closed before the subclass cleanup in afterPolling.
            m_router.close();

            afterPolling();
        }
    }
}
