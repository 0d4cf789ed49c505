/*
 * Receives historical recovery replies on a subscription channel, matches each to its pending
 * request by the message topic, and queues rebuilt market data for the dispatcher. Each valid
 * RecoveryUpdate adds one to the request's count. A RecoveryComplete message closes the request
 * and reports its descriptor, count and any mismatch error to the completion callback. A timeout
 * reports the partial count with a fixed error. No error message type is handled here, so unlisted
 * types are only logged.
 */
package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.RecoveryMessage;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.bdf.zmq.ZSubRequestChannel;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZMsg;

class RecoveryChannel extends ZSubRequestChannel
{
  /**
   * The recovery latency stage is registered before start() so later measurements have a stage to
   * record against.
   */
  public RecoveryChannel(UUID sessionId, Dispatcher dispatcher, RequestCompleteCallback onRecoveryComplete)
  {
    super(ZFactory.getContext(sessionId), ZFactory.getSocketOptions(sessionId), ZFactory.getDealer(sessionId), "Recovery");
    m_notifyQueue = new DispatchMessageQueue(dispatcher, DispatchMessageQueue.DataSource.Recovery);
    m_onRecoveryComplete = onRecoveryComplete;
    m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
    m_latencyTracker.registerLatency(MessageLatencyTracker.Stage.Recovery, MessageLatencyTracker.MessageGenesisDescriptor);
    // Runs after all fields are set, because the subscription handlers use them.
    start();
  }

  /**
   * Recovery updates queued by handleSubscriptionMessage stay in the queue until this clear runs,
   * after the base class's afterPolling.
   */
  @Override
  protected void afterPolling()
  {
    super.afterPolling();
    m_notifyQueue.clear();
  }

  protected void handleSubscriptionMessage(ZMsg msg)
  {
    RecoveryMessage recoveryMsg = RecoveryMessage.create(msg);
    if (recoveryMsg == null)
    {
      logger.warn("Received an invalid subscription message: {}", msg);
      return;
    }

    if (!recoveryMsg.isValid())
    {
      logger.warn("Received a subscription message with invalid format. Message type: {}, Message: {}", recoveryMsg.getType(), msg);
      return;
    }

    m_latencyTracker.measureLatency(MessageLatencyTracker.Stage.Recovery, MessageLatencyTracker.MessageGenesisDescriptor, recoveryMsg.getTimestampMs());

    // The message topic serves as the one-time topic that keys the pending request, not as the
    // readable topic.
    String ott = recoveryMsg.getTopic();
    Request req = getRequest(ott);
    if (req == null)
    {
      logger.warn("Received a subscription message for a topic with no pending request: {}", ott);
      return;
    }

    int received = req.getMessagesReceived();
    String topic = req.getDescriptor();
    String err = null;
    switch (recoveryMsg.getType())
    {
      case RecoveryUpdate:
      {
        // The message is labelled with the request's descriptor rather than the one-time topic,
        // with the source's nanosecond timestamp and the local receipt time.
        MarketDataMessage marketMsg = new MarketDataMessage(new Topic(topic),
                                                            recoveryMsg.getMessage(),
                                                            recoveryMsg.getTimestampNs(),
                                                            System.currentTimeMillis());
        if (marketMsg.getMessage() == null)
        {
          logger.warn("Recovery update contains invalid market data message");
          logger.debug("Recovery update contains invalid MDMessage. Update: {}", recoveryMsg);
          return;
        }

        m_notifyQueue.add(marketMsg);
        // Counted only after a successful enqueue; a bad payload returns early and does not affect
        // the expected-count check.
        req.onMessageReceived();
        return;
      }

      case RecoveryComplete:
      {
        // For example, 10 updates received against an expected 10 gives a null error, while 9
        // gives an error text; both close the request.
        int expected = recoveryMsg.getMessageCount();
        if (expected != received)
        {
          err = "Received " + received + " recovery updates for " + topic + " (" + ott + "), but was expecting " + expected;
          logger.debug(err);
        }
        else
          logger.info("Received all {} recovery updates for {} ({})", received, topic, ott);

        // Closes the request before the callback, so any later message for this topic fails the
        // lookup and is dropped.
        completeRequest(ott);
        m_onRecoveryComplete.handleRequestComplete(topic, received, err);
        return;
      }

      // Unknown types leave the request pending until it completes or times out.
      default:
        logger.warn("Received unexpected recovery message. Type: {}, Message: {}", recoveryMsg.getType(), msg);
        return;
    }
  }

  /**
   * The count passed on is whatever arrived before the timeout.
   */
  public void handleRequestTimeout(String ott, Request req)
  {
    m_onRecoveryComplete.handleRequestComplete(req.getDescriptor(), req.getMessagesReceived(), "Timeout exceeded");
  }

  private static final Logger logger = LogManager.getLogger(RecoveryChannel.class);
  private final NotifyQueue<MarketDataMessage> m_notifyQueue;
  private final RequestCompleteCallback m_onRecoveryComplete;
  private final MessageLatencyTracker m_latencyTracker;
}
