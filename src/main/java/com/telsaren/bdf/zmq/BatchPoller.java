package com.telsaren.bdf.zmq;

import java.nio.channels.SelectableChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;
import org.zeromq.ZPoller;

/**
 * An event-based poller implementation supporting batch message retrieval.
 */
public class BatchPoller
{
    private final static Logger logger = LogManager.getLogger(BatchPoller.class);

    /**
     * Underlying poller on which sockets are registered.
     */
    private ZPoller m_poller;

    /**
     * Reference list of registered sockets. Used to ensure that a socket is only registered once to the ZPoller.
     */
    private ArrayList<ZMQ.Socket> m_registered;

    /**
     * Collection of socket bundles waiting to be registered to the poller.
     */
    private ArrayList<ZPoller.ZPollItem> m_pendingRegister;

    /**
     * Collection of sockets waiting to be unregistered from the poller.
     */
    private ArrayList<ZMQ.Socket> m_pendingUnregister;

    /**
     * Size of message batches
     */
    private int m_batchSize;

    /**
     * Creates an instance of {@link BatchPoller}
     * @param batchSize number of messages to retrieve on each poll event
     */
    public BatchPoller(ZContext context, int batchSize)
    {
        // batchSize caps how many messages one poll event reads from a socket; REQ sockets are
        // always read one message at a time.
        m_poller = new ZPoller(context);
        m_registered = new ArrayList<>();
        m_pendingRegister = new ArrayList<>();
        m_pendingUnregister = new ArrayList<>();
        m_batchSize = batchSize;
    }

    /**
     * Poll sockets registered to this poller for the provided timeout.
     * @param timeout maximum time to wait, in milliseconds
     * @return number of poll events found. Currently, this value is not very useful as it does not convey an important
     * poll event that could be happening while this function is executing on more than one socket.
     */
    public int poll(long timeout)
    {
        // Pending register/unregister requests are applied only here, so the ZPoller is changed
        // only by the thread calling poll. A request made during a poll takes effect at the next
        // call.
        updateRegisteredSockets();
        return m_poller.poll(timeout);
    }

    /**
     * Register a socket for polling. This function will reject duplicate registration.
     * @param socket socket to register
     * @param handler action to call for polled messages
     * @param events events to listen for on the socket. Currently, only POLLIN events are supported.
     * @return true if successful or the socket is pending registration, false if already registered
     */
    public boolean register(ZMQ.Socket socket, Consumer<ZMsg> handler, int events)
    {
        // Validate events
        if (events != ZMQ.Poller.POLLIN)
            throw new IllegalArgumentException("Invalid poll events: " + Integer.toString(events) +
                    ". Only POLLIN events (" + Integer.toString(ZMQ.Poller.POLLIN) + ") are currently supported");

        // Wrap lambda in event handler container
        PollEventHandlerContainer handlerContainer = new PollEventHandlerContainer((s, e) -> processPollEvent(s, e,
                handler));

        // The lock guards the three lists, which other threads change while the polling thread
        // drains them in updateRegisteredSockets.
        synchronized (this)
        {
            // Check if already pending unregister
            Iterator<ZMQ.Socket> it = findPendingUnregister(socket);
            // The socket is still registered, so cancelling its queued removal keeps the existing
            // registration and its original handler. The new handler is dropped.
            if (it != null)
            {
                it.remove();
                return true;
            }

            // Check if already registered
            it = findRegistered(socket);
            // Already registered: the new handler is dropped and the registration is left
            // unchanged.
            if (it != null)
            {
                return false;
            }

            // Check if already pending registration
            Iterator<ZPoller.ZPollItem> pollIt = findPendingRegister(socket);
            // A second registration before the next poll is rejected, so the first handler wins.
            if (pollIt != null)
            {
                return false;
            }

            // The socket is handed to the ZPoller at the start of the next poll().
            m_pendingRegister.add(new ZPoller.ZPollItem(socket, handlerContainer, events));
            return true;
        }
    }

    /**
     * Unregister a poll socket previously registered with this poller.
     * @param socket socket to unregister
     * @return true if successful or the socket is pending unregistration, false if unnecessary
     */
    public boolean unregister(ZMQ.Socket socket)
    {
        synchronized (this)
        {
            // Check if pending registration
            Iterator<ZPoller.ZPollItem> it = findPendingRegister(socket);
            // This socket was never handed to the ZPoller, so dropping the queued entry is enough.
            if (it != null)
            {
                it.remove();
                return true;
            }

            // Check if socket has been registered
            Iterator<ZMQ.Socket> socketIt = findRegistered(socket);
            // A socket that is neither pending nor registered has nothing to undo.
            if (socketIt == null)
                return false;

            // Check if already pending unregister
            socketIt = findPendingUnregister(socket);
            // A repeated unregister before the next poll returns false rather than queueing the
            // socket twice.
            if (socketIt != null)
                return false;

            // Socket has been registered, add to pending unregister
            m_pendingUnregister.add(socket);
            return true;
        }
    }

    // Private methods

    /**
     * Generic socket poll event handler. Will retrieve messages from the socket (up to m_batchSize) and call the
     * handler on each message.
     * @param socket socket on which a poll event was detected
     * @param events details of the poll event
     * @param handler handler to call for each message
     * @return true on success
     */
    private boolean processPollEvent(ZMQ.Socket socket, int events, Consumer<ZMsg> handler)
    {
        // TODO: if necessary, add support for other poll events
        if ((events & ZMQ.Poller.POLLIN) == 0)
        {
            // Returns true even for unsupported events, so the poller carries on.
            logger.error("Only POLLIN events are currently supported. Events: {}", events);
            return true;
        }

        // If a socket is configured with a REQ type, we should only retrieve 1 message
        final int batch = socket.getType() == SocketType.REQ.type ? 1 : m_batchSize;

        // Non-blocking reads stop at the first empty receive. With batchSize 1000 and 3 queued
        // messages, the handler runs 3 times. Messages beyond the batch stay on the socket for a
        // later poll.
        for (int i = 0; i < batch; i++)
        {
            // Retrieve available messages from socket (up to batchSize at one time)
            ZMsg msg = ZMsg.recvMsg(socket, ZMQ.DONTWAIT);
            if (msg == null)
                break;

            // Handle incoming message
            handler.accept(msg);
        }
        return true;
    }

    /**
     * Modifies the list of registered sockets by making sure pending registration/unregistration actions take place.
     */
    private void updateRegisteredSockets()
    {
        // Both lists are cleared after processing, so an entry that fails here is logged and
        // dropped, not retried.
        synchronized (this)
        {
            // Unregister sockets in pending unregister
            for (ZMQ.Socket s : m_pendingUnregister)
            {
                Iterator<ZMQ.Socket> it = findRegistered(s);
                if (it == null)
                {
                    logger.debug("Cannot unregister a socket that is not registered");
                }
                else
                {
                    // Remove socket from registered and unregister from ZPoller
                    it.remove();
                    // The socket is removed from m_registered even if the ZPoller refuses to
                    // unregister it.
                    if (!m_poller.unregister(s))
                        logger.error("Failed to unregister socket from ZPoller");
                }
            }
            // Cleared after the loop because the for-each iterator cannot survive changes to the
            // list.
            m_pendingUnregister.clear();

            // Register sockets in pending register
            for (ZPoller.ZPollItem pollItem : m_pendingRegister)
            {
                // Only sockets the ZPoller accepted are recorded. A failure here is logged only,
                // because register() has already returned true to its caller.
                if (m_poller.register(pollItem))
                {
                    m_registered.add(pollItem.getSocket());
                }
                else
                {
                    logger.error("Failed to register socket on ZPoller");
                }
            }
            m_pendingRegister.clear();
        }
    }

    /**
     * Finds an iterator over the m_pendingUnregister collection where the current item is the socket to search for.
     * @param socket socket to search for
     * @return iterator over m_pendingUnregister, currently at the location of the socket if found, null otherwise
     */
    private Iterator<ZMQ.Socket> findPendingUnregister(ZMQ.Socket socket)
    {
        // Matches by reference, not equals(). The caller holds the lock and may call remove() on
        // the returned iterator to delete the matched element.
        Iterator<ZMQ.Socket> it = m_pendingUnregister.iterator();
        while (it.hasNext())
        {
            ZMQ.Socket pollSocket = it.next();
            if (pollSocket == socket)
                return it;
        }

        // Socket is not pending unregistration
        return null;
    }

    /**
     * Finds an iterator over the m_pendingRegister collection where the current item has the socket to search for.
     * @param socket socket to search for
     * @return iterator over m_pendingRegister, currently at the location of the poll item if found, null otherwise
     */
    private Iterator<ZPoller.ZPollItem> findPendingRegister(ZMQ.Socket socket)
    {
        // Matches the poll item's socket by reference. The caller may remove() the matched item
        // through the returned iterator.
        Iterator<ZPoller.ZPollItem> it = m_pendingRegister.iterator();
        while (it.hasNext())
        {
            ZMQ.Socket pollSocket = it.next().getSocket();
            if (pollSocket == socket)
                return it;
        }

        return null;
    }

    /**
     * Finds an iterator over the m_registered collection where the current item is the socket to search for.
     * @param socket socket to search for
     * @return iterator over m_registered, currently at the location of the socket if found, null otherwise
     */
    private Iterator<ZMQ.Socket> findRegistered(ZMQ.Socket socket)
    {
        // Matches by reference. The returned iterator sits on the match, so remove() deletes
        // exactly that socket.
        Iterator<ZMQ.Socket> it = m_registered.iterator();
        while (it.hasNext())
        {
            ZMQ.Socket registered = it.next();
            if (registered == socket)
                return it;
        }

        // Socket has not been registered
        return null;
    }

    /**
     * Interface containing a single socket event function. Avoids implementing both overloaded
     * {@code ZPoller.EventsHandler.events} functions in a lambda for {@link PollEventHandlerContainer}
     */
    @FunctionalInterface
    private interface PollEventHandler
    {
        /**
         * Handler function for a socket poll event
         * @param socket socket on which an event occurred
         * @param events event details
         * @return true on success
         */
        boolean onPollEvent(ZMQ.Socket socket, int events);
    }

    /**
     * {@link ZPoller.EventsHandler} implementation acting as a container for a ZMQ event handler
     * lambda.
     */
    private class PollEventHandlerContainer implements ZPoller.EventsHandler
    {
        private PollEventHandler m_handler;

        /**
         * Creates an instance of {@link PollEventHandlerContainer}.
         * @param handler {@link PollEventHandler} event handler lambda
         */
        public PollEventHandlerContainer(PollEventHandler handler)
        {
            m_handler = handler;
        }

        /**
         * Handles socket poll event
         * @param ch ({@code ignored})
         * @param events event details
         * @return {@code false}
         */
        @Override
        public boolean events(SelectableChannel ch, int events)
        {
            // Only ZMQ sockets are registered through this class, so the channel overload just
            // returns false.
            return false;
        }

        /**
         * Handles socket poll event
         * @param socket socket on which the event was detected
         * @param events event details
         * @return result of handler event
         */
        @Override
        public boolean events(ZMQ.Socket socket, int events)
        {
            // Called by the ZPoller on the polling thread with the raw event mask.
            return m_handler.onPollEvent(socket, events);
        }
    }
}
