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
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMsg;
import org.zeromq.ZPoller;
import org.zeromq.ZPoller.EventsHandler;
import org.zeromq.ZPoller.ZPollItem;

/**
 * ZeroMQ socket poller that can process up to a batchSize number of messages
 * per socket for every time that the socket becomes readable.
 */
public class BatchPoller {
	private static final Logger logger = LogManager.getLogger(BatchPoller.class);

	/**
	 * Callback shape behind each registered socket; the boolean it returns is handed back to
	 * ZPoller as the result of EventsHandler.events.
	 */
	@FunctionalInterface
	private interface PollEventHandler {
		boolean onPollEvent(Socket ch, int events);
	}

	/**
	 * Adapts a PollEventHandler to ZPoller's EventsHandler so that each socket carries its own
	 * user callback.
	 */
	private class PollEventHandlerContainer implements EventsHandler {
		private PollEventHandler m_handler;

		public PollEventHandlerContainer(PollEventHandler handler) {
			m_handler = handler;
		}

		@Override
		public boolean events(SelectableChannel ch, int events) {
			// Only ZeroMQ sockets are registered through this class, never plain channels, so this
			// overload just reports false.
			return false;
		}

		@Override
		public boolean events(Socket socket, int events) {
			return m_handler.onPollEvent(socket, events);
		}
	}

	private ZPoller m_poller;
	/**
	 * These lists are only changed while holding the lock on this object. A socket is in at most
	 * one of m_registered and m_pendingRegister, and m_pendingUnregister only holds sockets that
	 * are in m_registered.
	 */
	private ArrayList<Socket> m_registered;
	private ArrayList<ZPollItem> m_pendingRegister;
	private ArrayList<Socket> m_pendingUnregister;
	private int m_batchSize;

	/**
	 * Constructs new BatchPoller with given ZeroMQ context, and batch size.
	 * 
	 * @param context   The associateed ZeroMQ Context
	 * @param batchSize The number of messages that can be read per registered
	 *                  ZeroMQ socket
	 */
	public BatchPoller(ZContext context, int batchSize) {
		m_poller = new ZPoller(context);
		m_registered = new ArrayList<>();
		m_pendingRegister = new ArrayList<>();
		m_pendingUnregister = new ArrayList<>();
		m_batchSize = batchSize;
	}

	/**
	 * Polls the registered ZeroMQ sockets and blocks until one or more sockets have
	 * becoming readable or until the given timeout expires
	 * 
	 * @param timeout The length of time in milliseconds to wait for the socket to
	 *                be readable
	 * @return Returns the number of descriptors (sockets) signaled if successful
	 *         (greater than zero), else -1 if an error has occurred
	 * @see ZMQ#poll
	 * @throws ZMQException If interrupted, or the Context associated with the
	 *                      socket is destroyed
	 */
	public int poll(long timeout) {
		// register and unregister only queue changes. ZPoller's own registrations change here,
		// never inside m_poller.poll, so a change made while poll is blocked takes effect on the
		// next call.
		updateRegisteredSockets();
		return m_poller.poll(timeout);
	}

	/**
	 * Registers the given ZeroMQ socket with this poller
	 * 
	 * @param socket  The ZeroMQ socket to register
	 * @param handler The handler to be invoked when the socket is readable
	 * @param events  An event mask consisting of event in ZMQ.Poller.
	 * @return Returns true if the socket is now pending registration or its
	 *         pending unregistration was cancelled, else returns false if the
	 *         socket is already registered or pending registration
	 * @throws IllegalArgumentException If any other POLL event than ZMQ.POLL.POLLIN
	 */
	public boolean register(Socket socket, Consumer<ZMsg> handler, int events) {
		// The mask must equal POLLIN exactly, so a mask that combines POLLIN with other flags is
		// rejected too.
		if (events != ZMQ.Poller.POLLIN) {
			throw new IllegalArgumentException("Invalid poll events: " + Integer.toString(events) + ". " + 
												"Only POLLIN events (" + Integer.toString(ZMQ.Poller.POLLIN) + ") are currently supported");
		}

		// The container is built before the checks below and is discarded when the socket is
		// already known.
		PollEventHandlerContainer handlerContainer = new PollEventHandlerContainer((s, e) -> {
			return processPollEvent(s, e, handler);
		});

		synchronized (this) {
			Iterator<Socket> it;
			// If we're pending a deregister then cancel it
			it = findPendingUnregister(socket);
			// Cancelling a pending unregister keeps the socket's original handler and events; the
			// handler passed to this call is not used.
			if (it != null) {
				// Remove this socket from the pending deregister list
				it.remove();
				return true;
			}

			// If we're already registered then do nothing
			it = findRegistered(socket);
			// An already registered socket keeps its first handler; registering it again never
			// swaps the handler.
			if (it != null) {
				return false;
			}

			// If we're already pending to be registered then do nothing
			Iterator<ZPollItem> pollIt;
			pollIt = findPendingRegister(socket);
			if (pollIt != null) {
				return false;
			}

			// Add ourselves to the pending registration list
			m_pendingRegister.add(new ZPollItem(socket, handlerContainer, events));

			return true;
		}
	}

	/**
	 * Unregisters the given ZeroMQ socket from this poller.
	 * 
	 * @param socket The ZeroMQ socket to unregister.
	 * @return Returns true if the socket's pending registration was cancelled or
	 *         the socket is now pending unregistration, else returns false if the
	 *         socket is not registered or is already pending unregistration
	 */
	public boolean unregister(Socket socket) {
		synchronized (this) {
			Iterator<ZPollItem> it;
			// If we're pending a register then remove ourselves from the pending register
			// list
			it = findPendingRegister(socket);
			// The socket never reached ZPoller, so dropping it from the queue is the whole
			// unregistration.
			if (it != null) {
				// Remove this socket from the pending register list
				it.remove();
				return true;
			}
			Iterator<Socket> socketIt;
			// If we're registered then add ourselves to the pending deregister list
			socketIt = findRegistered(socket);
			// Only a socket that is already registered can be queued for removal, which keeps
			// m_pendingUnregister a subset of m_registered.
			if (socketIt != null) {
				// If we're pending unregistration then do nothing
				socketIt = findPendingUnregister(socket);
				if (socketIt != null) {
					return false;
				}

				m_pendingUnregister.add(socket);
				return true;
			}

			// Else we aren't pending registration nor are we registered
			return false;
		}
	}

	/**
	 * Processes the ZeroMQ event for the given ZeroMQ socket. This methods reads up
	 * to the allotted batch size number of ZeroMQ messages before returning, only
	 * one or no messages are read if the socket is a request socket.
	 * 
	 * @param pollSocket The ZeroMQ socket signaling it has data to be read
	 * @param events     The ZeroMQ event(s) for the given poll socket
	 * @param handler    The handler invoked for each message read from the ZeroMQ
	 *                   socket
	 * @return Returns false if the given ZeroMQ socket should no longer be polled
	 *         for events, else returns true
	 */
	private boolean processPollEvent(Socket pollSocket, int events, Consumer<ZMsg> handler) {
		// Returning true keeps the socket registered even though this event is ignored.
		if ((events & ZMQ.Poller.POLLIN) == 0) {
			logger.error("Only POLLIN events are currently supported. Events: {}", events);
			return true;
		}

		// A REQ socket must send before it can receive again, so at most one reply is read per
		// wakeup. Other socket types read up to m_batchSize messages, and a batch size of zero or
		// less reads nothing.
		int batch = (pollSocket.getType() == SocketType.REQ.type) ? 1 : m_batchSize;

		for (int i = 0; i < batch; ++i) {
			// Receive message from socket
			ZMsg msg = ZMsg.recvMsg(pollSocket, ZMQ.DONTWAIT);
			// recvMsg does not block here. A null result means no message is waiting, which ends
			// the batch early.
			if (msg == null) {
				break;
			}

			handler.accept(msg);
		}
		return true;
	}

	/**
	 * Accepts any pending unregister/registration of ZeroMQ sockets
	 */
	private void updateRegisteredSockets() {
		synchronized (this) {
			// Unregister any pending deregister ZeroMQ sockets
			for (Socket s : m_pendingUnregister) {
				Iterator<Socket> it = findRegistered(s);
				if (it == null) {
					logger.debug("Cannot unregister a socket that is not registered");
					// A socket that is no longer registered is skipped, so the rest of the queue
					// is still applied.
					continue;
				}

				// Remove the socket from the registered socket list
				it.remove();

				// Unregister the socket
				if (!m_poller.unregister(s)) {
					// The socket is already gone from m_registered, so a ZPoller failure here is
					// only logged and never retried.
					logger.error("Failed to unregister socket from ZPoller");
				}
			}

			// The queues are cleared after the loops because the for-each iterators do not allow
			// removal while they run.
			m_pendingUnregister.clear();

			// Register any pending register ZeroMQ sockets
			for (ZPollItem pollItem : m_pendingRegister) {
				if (m_poller.register(pollItem)) {
					// Only sockets that ZPoller accepted are recorded. A rejected socket is
					// dropped from the queue and can be registered again later.
					m_registered.add(pollItem.getSocket());
				} else {
					logger.error("Failed to register socket on ZPoller");
				}
			}

			m_pendingRegister.clear();
		}
	}

	/**
	 * Finds the ZeroMQ socket in the pending unregister list
	 * 
	 * @param socket The ZeroMQ socket to find
	 * @return Returns an iterator to the left over location of the socket if found
	 *         in the pending unregister list, else returns null
	 */
	private Iterator<Socket> findPendingUnregister(Socket socket) {
		// Matches by reference, not equals. The iterator is returned positioned just past the
		// match, so the caller's it.remove() removes exactly that socket. The caller must hold the
		// lock and must not change the list in between.
		Iterator<Socket> it = m_pendingUnregister.iterator();
		while (it.hasNext()) {
			Socket pollSocket = it.next();
			if (pollSocket == socket) {
				return it;
			}
		}

		return null;
	}

	/**
	 * Finds the ZeroMQ socket in the pending register list
	 * 
	 * @param socket The ZeroMQ socket to find
	 * @return Returns an iterator to the left over location of the socket if found
	 *         in the pending register list, else returns null
	 */
	private Iterator<ZPollItem> findPendingRegister(Socket socket) {
		Iterator<ZPollItem> it = m_pendingRegister.iterator();
		while (it.hasNext()) {
			Socket pollSocket = it.next().getSocket();
			if (pollSocket == socket) {
				return it;
			}
		}

		return null;
	}

	/**
	 * Finds the ZeroMQ socket in the currently registered list
	 * 
	 * @param socket The ZeroMQ socket to find
	 * @return Returns an iterator to the left over location of the socket if found
	 *         in the registered list, else returns null
	 */
	private Iterator<Socket> findRegistered(Socket socket) {
		Iterator<Socket> it = m_registered.iterator();
		while (it.hasNext()) {
			Socket registered = it.next();
			if (registered == socket) {
				return it;
			}
		}

		return null;
	}
}
