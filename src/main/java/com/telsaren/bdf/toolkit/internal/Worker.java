/*
 * Runs a polling thread that receives its share of subscription messages on a SUB socket filtered
 * by its 4-byte id and turns them into market data messages for a dispatch queue. Streaming
 * updates are held in the shared SnapshotMap while a snapshot for their topic is pending, and
 * snapshot updates, completions and timeouts are reported to it so buffered data is released once
 * the snapshot ends. Timeouts raised on timer threads reach this thread as router messages.
 */
package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.bdf.zmq.ZPollRouter;
import com.telsaren.bdf.zmq.ZSocketOptions;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.SocketType;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

class Worker extends ZPollRouter {
	private static final Logger logger = LogManager.getLogger(Worker.class);
	private ZMQ.Socket m_subscriber;
	private final int m_id;
	private final ZSocketOptions m_sockOpts;
	private NotifyQueue<MarketDataMessage> m_notifyQueue;
	private SnapshotMap m_snapshotMap;
	private final MessageLatencyTracker m_latencyTracker;

	protected enum WorkerMessageType implements RouterMessageType {
		SnapshotTimeout;

		private final byte m_id;

		WorkerMessageType() {
			// Ids start at LAST_ROUTER_MESSAGE_TYPE, so SnapshotTimeout (ordinal 0) takes exactly
			// that value.
			m_id = (byte) (this.ordinal() + LAST_ROUTER_MESSAGE_TYPE);
		}

		@Override
		public byte id() {
			return m_id;
		}
	}

	public Worker(UUID sessionId, int id, Dispatcher dispatcher, SnapshotMap snapshotMap) {
		super(ZFactory.getContext(sessionId), ZFactory.getDealer(sessionId), "Worker" + Integer.toString(id));

		m_id = id;
		m_sockOpts = ZFactory.getSocketOptions(sessionId);
		m_notifyQueue = new DispatchMessageQueue(dispatcher, DispatchMessageQueue.DataSource.Market);
		m_snapshotMap = snapshotMap;
		// Must happen before addTopic, since each snapshot request counts the workers registered
		// when it is made.
		m_snapshotMap.addWorker(this);
		
		m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
		m_latencyTracker.registerGenesisLatency(MessageLatencyTracker.Stage.Worker);
		
		start();
	}

	/**
	 * Called from a timer thread; instead of touching the SnapshotMap there, it posts the one-time
	 * topic to be handled on this worker's polling thread.
	 */
	public void setSnapshotTimeout(String ott) {
		ZMsg msg = new ZMsg();
		msg.push(ott);
		sendRouterMessage(WorkerMessageType.SnapshotTimeout, msg);
	}

	@Override
	protected void beforePolling() {
		m_subscriber = m_zmq.createSocket(SocketType.SUB);
		m_sockOpts.applyOptions(m_subscriber);
		// Receives only messages whose first frame is this worker's 4-byte big-endian id, as
		// encoded by Subscriber.
		m_subscriber.subscribe(ByteBuffer.allocate(4).putInt(m_id).array());
		register(m_subscriber, msg -> {
			handleSubscriptionMessage(msg);
			// The message is destroyed after handling, so handlers must not keep its frames.
			msg.destroy();
		});
	}

	@Override
	protected void afterPolling() {
		unregister(m_subscriber);
		m_subscriber.close();
		// Messages still queued are cleared when polling stops.
		m_notifyQueue.clear();
	}

	@Override
	protected boolean handleConnect(byte[] identity, String addr) {
		return m_subscriber.connect(addr);
	}

	@Override
	protected void handleDisconnect(String addr) {
		m_subscriber.disconnect(addr);
	}

	@Override
	protected boolean handleRouterMsg(byte type, ZMsg msg) {
		if (type == WorkerMessageType.SnapshotTimeout.id()) {
			handleSnapshotTimeout(msg);
			return true;
		} else {
			logger.warn("Received unexpected router message with type {} - {}", type, msg);
		}

		return false;
	}

	private void handleSnapshotTimeout(ZMsg msg) {
		if (msg.size() != 1) {
			logger.warn("Invalid message size for snapshot timeout message. Message: {}", msg);
			return;
		}

		String ott = msg.pop().getString(ZMQ.CHARSET);
		// A null message marks a timeout: the buffered queue is still drained and this worker
		// counts as completed.
		m_snapshotMap.handleSnapshotComplete(this, ott, null, m_notifyQueue);
	}

	private void handleSubscriptionMessage(ZMsg msg) {
		msg.pop(); // skip the publisher id
		// Removing the trailing timestamp frame before StreamingMessage.create leaves only the
		// original frames.
		long toolkitGenesis = ByteBuffer.wrap(msg.pollLast().getData()).getLong();
		MarketDataMessage marketMsg = null;

		StreamingMessage streamingMsg = StreamingMessage.create(msg);
		if (streamingMsg == null) {
			logger.warn("Received an invalid subscription message - {}", msg);
			return;
		}
		
		if (!streamingMsg.isValid()) {
			logger.warn("Received a subscription message with invalid format. Message type: {}, Message: {}", streamingMsg.getType(), msg);
			return;
		}
		
		m_latencyTracker.measureGenesisLatency(MessageLatencyTracker.Stage.Worker, streamingMsg.getTimestampMs(), toolkitGenesis);
		
		switch (streamingMsg.getType()) {
		case SnapshotComplete:
		case SnapshotError:
			// snapshot complete and snapshot error message do not have topic, need to be sent to every worker
			m_snapshotMap.handleSnapshotComplete(this, streamingMsg.getOneTimeTopic(), streamingMsg, m_notifyQueue);
			break;
		case SnapshotUpdate:
			marketMsg = new MarketDataMessage(streamingMsg, toolkitGenesis);
			if (marketMsg.getMessage() == null) { // something failed in creation of MDMessage
				logger.warn("Snapshot update contains invalid market data message");
				logger.debug("Snapshot update contains invalid MDMessage. Update: {}", streamingMsg);
				break;
			}
			
			// Snapshot updates pass through only when a request and a queue exist for their
			// one-time topic; otherwise they are discarded.
			if (m_snapshotMap.snapshotUpdate(this, streamingMsg.getOneTimeTopic(), marketMsg)) {
				m_notifyQueue.add(marketMsg); // snapshot is enabled for this topic
			}
			break;
		case StreamingUpdate:
			marketMsg = new MarketDataMessage(streamingMsg, toolkitGenesis);
			marketMsg.overrideMessageGenesis();
			if (marketMsg.getMessage() == null) { // something failed in creation of MDMessage
				logger.warn("Streaming update contains invalid market data message");
				logger.debug("Streaming update contains invalid MDMessage. Update: {}", streamingMsg);
				break;
			}
			
			// True means a pending snapshot queue took the message; it reaches the dispatch queue
			// only through drainTo.
			if (!m_snapshotMap.addMessage(this, marketMsg)) { // snapshot not enabled for this topic, add to queue
				m_notifyQueue.add(marketMsg);
			}
			break;
		case Invalid:
			logger.warn("Received unexpected subscription message. Type: {}, Message: {}", streamingMsg.getType(), msg);
			break;
		default:
		}
	}
}
