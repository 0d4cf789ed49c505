package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage;
import com.telsaren.bdf.zmq.ZSubPubChannel;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZMsg;

class Subscriber extends ZSubPubChannel {
	private static final Logger logger = LogManager.getLogger(Subscriber.class);
	private final int m_numWorkers;
	private final MessageLatencyTracker m_latencyTracker;

	public Subscriber(UUID sessionId, int id, int numWorkers) {
		super(ZFactory.getContext(sessionId), ZFactory.getSocketOptions(sessionId), ZFactory.getDealer(sessionId),
			  "Subscriber" + Integer.toString(id));
		m_numWorkers = numWorkers;

		m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
		m_latencyTracker.registerLatency(MessageLatencyTracker.Stage.Subscriber, "Message Genesis");

		start();
	}

	@Override
	protected void handleSubscriptionMessage(ZMsg msg) {
		long msgGenesis = StreamingMessage.getMessageTimestampMs(msg);
		if (msgGenesis > 0)
			m_latencyTracker.measureLatency(MessageLatencyTracker.Stage.Subscriber, "Message Genesis", msgGenesis);
		long toolkitGenesis = System.currentTimeMillis();
		// Add timestamp to message
		addTimestamp(msg, toolkitGenesis);

		StreamingMessage.StreamingMessageType type = StreamingMessage.getMessageType(msg);
		switch(type) {
			case SnapshotComplete:
			case SnapshotError:
				// Fanout Snapshot Complete/Error messages to all workers
				for (int i = 0; i < m_numWorkers; i++)
					publishMessage(i, msg);
				break;
			case Invalid:
				logger.warn("Received a subscription message with an unknown type - {}", msg);
				break;
			default:
				// Get the topic from the message and hash it to find the correct worker
				publishMessage(Math.floorMod(StreamingMessage.getMessageTopic(type, msg).hashCode(), m_numWorkers), msg);
				break;
		}
	}

	private void addTimestamp(ZMsg msg, long timestamp) {
		byte[] ts = ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
		msg.add(ts);
	}

	private boolean publishMessage(int id, ZMsg msg){
		// Four big-endian bytes, matching the prefix each Worker subscribes to; id 1 is 00 00 00
		// 01.
		byte[] pubId = ByteBuffer.allocate(Integer.BYTES).putInt(id).array();
		return publishMessage(pubId, msg);
	}
}
