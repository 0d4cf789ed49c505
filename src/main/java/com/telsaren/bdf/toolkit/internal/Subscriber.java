/*
 * Receives subscription messages, samples their latency, stamps each with the local receive time
 * and fans them out to workers. Snapshot completions and errors go to every worker; all other
 * types except Invalid go to one worker chosen by topic hash.
 */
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
		super(ZFactory.getContext(sessionId), ZFactory.getSocketOptions(sessionId), ZFactory.getDealer(sessionId), "Subscriber" + Integer.toString(id));

		m_numWorkers = numWorkers;
		m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
		m_latencyTracker.registerLatency(MessageLatencyTracker.Stage.Subscriber, MessageLatencyTracker.MessageGenesisDescriptor);
		start();
	}

	@Override
	protected void handleSubscriptionMessage(ZMsg msg) {
		long msgGenesis = StreamingMessage.getMessageTimestampMs(msg);
		if (msgGenesis > 0) {
			m_latencyTracker.measureLatency(MessageLatencyTracker.Stage.Subscriber, MessageLatencyTracker.MessageGenesisDescriptor, msgGenesis);
		}

		long toolkitGenesis = System.currentTimeMillis();
		// Appended as an 8-byte big-endian trailing frame, which Worker removes with pollLast
		// before parsing.
		addTimestamp(msg, toolkitGenesis);

		StreamingMessage.StreamingMessageType type = StreamingMessage.getMessageType(msg);
		switch (type) {
		case SnapshotComplete:
		case SnapshotError:
			// snapshot complete and snapshot error message do not have topic, need to be sent to every worker
			for (int i=0; i<m_numWorkers; ++i) {
				publishMessage(i, msg);
			}
			break;
		case Invalid:
			logger.warn("Received a subscription message with an unknown type - {}", msg);
			break;
		default:
			// get the topic of the message and publish to the corresponding worker
			publishMessage(Math.floorMod(StreamingMessage.getMessageTopic(type, msg).hashCode(), m_numWorkers), msg);
			break;
		}
	}

	private void addTimestamp(ZMsg msg, long timestamp) {
		byte[] ts = ByteBuffer.allocate(8).putLong(timestamp).array();
		msg.add(ts);
	}

	private boolean publishMessage(int id, ZMsg msg) {
		// This 4-byte big-endian id matches the prefix each Worker subscribes to.
		byte[] pubId = ByteBuffer.allocate(4).putInt(id).array();
		return publishMessage(pubId, msg);
	}
}
