package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.RecoveryMessage;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.bdf.zmq.ZSubRequestChannel;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZMsg;

/**
 * Channel for recovery requests; updates go to the dispatcher queue and each request ends with one
 * completion callback.
 */
class RecoveryChannel extends ZSubRequestChannel {
	private static final Logger logger = LogManager.getLogger(RecoveryChannel.class);
	private final NotifyQueue<MarketDataMessage> m_notifyQueue;
	private final RequestCompleteCallback m_onRecoveryComplete;
	private final MessageLatencyTracker m_latencyTracker;

	public RecoveryChannel(UUID sessionId, Dispatcher dispatcher, RequestCompleteCallback onRecoveryComplete) {
		super(ZFactory.getContext(sessionId), ZFactory.getSocketOptions(sessionId), ZFactory.getDealer(sessionId),
			  "Recovery");
		m_notifyQueue = new DispatchMessageQueue(dispatcher, DispatchMessageQueue.DataSource.Recovery);
		m_onRecoveryComplete = onRecoveryComplete;
		m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
		m_latencyTracker.registerLatency(MessageLatencyTracker.Stage.Recovery, "Message Genesis");
		// Called last because the message handlers use the fields set above.
		start();
	}

	@Override
	protected void afterPolling() {
		super.afterPolling();
		// Clear notification lists on cleanup
		m_notifyQueue.clear();
	}

	@Override
	protected void handleSubscriptionMessage(ZMsg msg) {
		RecoveryMessage recoveryMsg = RecoveryMessage.create(msg);
		if (recoveryMsg == null) {
			logger.warn("Received an invalid subscription message: {}", msg);
			return;
		}
		if (! recoveryMsg.isValid()) {
			logger.warn("Received a subscription message with invalid format. Message type: {}, Message: {}",
						recoveryMsg.getType(), msg);
			return;
		}
		// Measured for every well-formed message, even one whose one-time topic has no pending
		// request.
		m_latencyTracker.measureLatency(MessageLatencyTracker.Stage.Recovery, "Message Genesis",
										recoveryMsg.getTimestampMs());

		String ott = recoveryMsg.getOneTimeTopic();
		Request req = getRequest(ott);
		if (req == null) {
			logger.warn("Received a subscription message for a topic with no pending request: {}", ott);
			return;
		}
		// Read before the switch, so RecoveryComplete compares against the updates counted so far.
		int received = req.getMessagesReceived();
		String topic = req.getDescriptor();
		String err = null;
		switch (recoveryMsg.getType()) {
			case RecoveryUpdate:
				MarketDataMessage marketMsg = new MarketDataMessage(new Topic(recoveryMsg.getTopic()),
																	recoveryMsg.getMessage(), recoveryMsg.getTimestampNs(),
																	System.currentTimeMillis());
				if (marketMsg.getMessage() == null) {
					logger.warn("Recovery update contains invalid market data message");
					logger.debug("Recovery update contains invalid MDMessage. Update: {}", recoveryMsg);
					// Returning before onMessageReceived leaves a bad update uncounted, so the
					// later RecoveryComplete reports a count mismatch.
					return;
				}
				m_notifyQueue.add(marketMsg);
				req.onMessageReceived();
				break;
			case RecoveryComplete:
				int expected = recoveryMsg.getMessageCount();
				if (expected != received) {
					err = new StringBuilder().append("Received ").append(received).append(" recovery updates for ")
							.append(topic).append(" (").append(ott).append("), but was expecting ").append(expected)
							.toString();
					logger.debug(err);
				}
				else
					logger.info("Received all {} recovery updates for {} ({})", received, topic, ott);
				// The request completes even when the counts differ, and the mismatch text goes to
				// the callback as err, which is null on a match.
				completeRequest(ott);
				m_onRecoveryComplete.handleRequestComplete(topic, received, err);
				break;
			default:
				logger.warn("Received unexpected recovery message. Type: {}, Message: {}", recoveryMsg.getType(), msg);
		}
	}

	@Override
	public void handleRequestTimeout(String ott, Request req) {
		// A timeout reports the updates received so far, with a fixed error text.
		m_onRecoveryComplete.handleRequestComplete(ott, req.getMessagesReceived(), "Timeout exceeded");
	}
}
