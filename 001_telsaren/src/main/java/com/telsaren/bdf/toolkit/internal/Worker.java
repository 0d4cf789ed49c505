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

	protected enum WorkerMessageType implements RouterMessageType {
		SnapshotTimeout(0);

		private final byte m_id;

		WorkerMessageType(int id) {
			// Offset past the base router types so the ids don't collide; each id must fit in a
			// byte.
			m_id = (byte)(id + LAST_ROUTER_MESSAGE_TYPE);
		}

		@Override
		public byte id() {
			return m_id;
		}
	}

	private static final Logger logger = LogManager.getLogger(Worker.class);
	private ZMQ.Socket m_subscriber;
	private final int m_id;
	private final ZSocketOptions m_sockOpts;
	private NotifyQueue<MarketDataMessage> m_notifyQueue;
	private SnapshotMap m_snapshotMap;
	private final MessageLatencyTracker m_latencyTracker;

	public Worker(UUID sessionId, int id, Dispatcher dispatcher, SnapshotMap snapshotMap) {
		super(ZFactory.getContext(sessionId), ZFactory.getDealer(sessionId), "Worker" + Integer.toString(id));
		m_id = id;
		m_sockOpts = ZFactory.getSocketOptions(sessionId);
		m_notifyQueue = new DispatchMessageQueue(dispatcher, DispatchMessageQueue.DataSource.Market);
		m_snapshotMap = snapshotMap;
		m_snapshotMap.addWorker(this);
		m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
		m_latencyTracker.registerGenesisLatency(MessageLatencyTracker.Stage.Worker);
		start();
	}

	public void setSnapshotTimeout(String ott) {
		ZMsg msg = new ZMsg();
		msg.push(ott);
		// Sent as a router message so handleRouterMsg, not the caller, processes it.
		sendRouterMessage(WorkerMessageType.SnapshotTimeout, msg);
	}

	@Override
	protected void beforePolling() {
		m_subscriber = m_zmq.createSocket(SocketType.SUB);
		m_sockOpts.applyOptions(m_subscriber);
		// Same 4-byte encoding Subscriber publishes under. Every id has the same length, so one
		// worker's prefix never matches another's.
		m_subscriber.subscribe(ByteBuffer.allocate(Integer.BYTES).putInt(m_id).array());

		// Register callbacks
		register(m_subscriber, msg -> { handleSubscriptionMessage(msg); msg.destroy(); });
	}

	@Override
	protected void afterPolling() {
		// Cleanup sockets
		unregister(m_subscriber);
		m_subscriber.close();
		// Clear notification lists on cleanup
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
		}
		logger.warn("Received unexpected router message with type {} - {}", type, msg);
		return false;
	}

	private void handleSnapshotTimeout(ZMsg msg) {
		// setSnapshotTimeout pushes exactly one frame, the one-time topic.
		if (msg.size() != 1) {
			logger.warn("Invalid message size for snapshot timeout message. Message: {}", msg);
			return;
		}
		String ott = msg.pop().getString(ZMQ.CHARSET);
		// A timeout ends the snapshot with no closing message.
		m_snapshotMap.handleSnapshotComplete(this, ott, null, m_notifyQueue);
	}

	private void handleSubscriptionMessage(ZMsg msg) {
		// Pop the worker ID
		msg.pop();
		// Pop the timestamp
		long toolkitGenesis = ByteBuffer.wrap(msg.pollLast().getData()).getLong();

		MarketDataMessage marketMsg = null;
		StreamingMessage streamingMsg = StreamingMessage.create(msg);
		if (streamingMsg == null) {
			logger.warn("Received an invalid subscription message - {}", msg);
			return;
		}
		if (! streamingMsg.isValid()) {
			logger.warn("Received a subscription message with invalid format. Message type: {}, Message: {}",
						streamingMsg.getType(), msg);
			return;
		}

		m_latencyTracker.measureGenesisLatency(MessageLatencyTracker.Stage.Worker, streamingMsg.getTimestampMs(),
											   toolkitGenesis);

		// Handle the message based off its type
		switch (streamingMsg.getType()) {
			case SnapshotComplete:
			case SnapshotError:
				m_snapshotMap.handleSnapshotComplete(this, streamingMsg.getOneTimeTopic(), streamingMsg, m_notifyQueue);
				break;

			case SnapshotUpdate:
				marketMsg = new MarketDataMessage(streamingMsg, toolkitGenesis);
				if (marketMsg.getMessage() == null) {
					// Discard any data errors
					logger.warn("Snapshot update contains invalid market data message");
					logger.debug("Snapshot update contains invalid MDMessage. Update: {}", streamingMsg);
					break;
				}
				// Only updates the snapshot map accepts reach the dispatcher.
				if (m_snapshotMap.snapshotUpdate(this, streamingMsg.getOneTimeTopic(), marketMsg))
					m_notifyQueue.add(marketMsg);
				break;

			case StreamingUpdate:
				marketMsg = new MarketDataMessage(streamingMsg, toolkitGenesis);
				marketMsg.overrideMessageGenesis();
				if (marketMsg.getMessage() == null) {
					// Discard any data errors
					logger.warn("Streaming update contains invalid market data message");
					logger.debug("Streaming update contains invalid MDMessage. Update: {}", streamingMsg);
					break;
				}
				// A true result means the snapshot map took the message, so it is not queued here.
				if (! m_snapshotMap.addMessage(this, marketMsg))
					m_notifyQueue.add(marketMsg);
				break;

			case Invalid:
				logger.warn("Received unexpected subscription message. Type: {}, Message: {}", streamingMsg.getType(),
							msg);
				break;
		}
	}

}
