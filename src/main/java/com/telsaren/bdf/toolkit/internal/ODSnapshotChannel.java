/*
 * Receives on-demand snapshot replies on a subscription channel, matches each to its pending
 * request by one-time topic, and queues valid market data for the dispatcher. Updates are counted
 * per request. A SnapshotComplete or SnapshotError message closes the request and passes its
 * descriptor, the count so far and any error to the completion callback. A timeout reports through
 * the same callback with a fixed error.
 */
package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage;
import com.telsaren.bdf.util.NotifyQueue;
import com.telsaren.bdf.zmq.ZSubRequestChannel;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZMsg;

class ODSnapshotChannel extends ZSubRequestChannel
{
  /**
   * The latency stage is registered here, before start(), so the measurement in
   * handleSubscriptionMessage always refers to a known stage.
   */
  public ODSnapshotChannel(UUID sessionId, Dispatcher dispatcher, RequestCompleteCallback onSnapshotComplete)
  {
    super(ZFactory.getContext(sessionId), ZFactory.getSocketOptions(sessionId), ZFactory.getDealer(sessionId), "ODSnapshot");
    m_notifyQueue = new DispatchMessageQueue(dispatcher, DispatchMessageQueue.DataSource.ODSnapshot);
    m_onSnapComplete = onSnapshotComplete;
    m_latencyTracker = MessageLatencyTracker.getInstance(sessionId);
    m_latencyTracker.registerLatency(MessageLatencyTracker.Stage.ODSnapshot, MessageLatencyTracker.MessageGenesisDescriptor);
    // Called last, after every field the handlers read has been assigned.
    start();
  }

  /**
   * Market data added while handling messages builds up in the queue until this clear, after the
   * base class's own work.
   */
  @Override
  protected void afterPolling()
  {
    super.afterPolling();
    m_notifyQueue.clear();
  }

  protected void handleSubscriptionMessage(ZMsg msg)
  {
    StreamingMessage snapMsg = StreamingMessage.create(msg);
    if (snapMsg == null)
    {
      logger.warn("Received an invalid subscription message: {}", msg);
      return;
    }

    if (!snapMsg.isValid())
    {
      logger.warn("Received a subscription message with invalid format. Message type: {}, Message: {}", snapMsg.getType(), msg);
      return;
    }

    m_latencyTracker.measureLatency(MessageLatencyTracker.Stage.ODSnapshot, MessageLatencyTracker.MessageGenesisDescriptor, snapMsg.getTimestampMs());

    String ott = snapMsg.getOneTimeTopic();
    // A null result means the request is unknown or already finished, so the message is dropped.
    Request req = getRequest(ott);
    if (req == null)
    {
      logger.warn("Received a subscription message for a topic with no pending request: {}", ott);
      return;
    }

    // Read before the switch, so for SnapshotComplete this is the number of updates counted before
    // that message.
    int received = req.getMessagesReceived();
    String topic = req.getDescriptor();
    String err = null;
    switch (snapMsg.getType())
    {
      case SnapshotUpdate:
      {
        MarketDataMessage marketMsg = new MarketDataMessage(snapMsg, System.currentTimeMillis());
        if (marketMsg.getMessage() == null)
        {
          logger.warn("Snapshot update contains invalid market data message");
          logger.debug("Snapshot update contains invalid MDMessage. Update: {}", snapMsg);
          return;
        }

        m_notifyQueue.add(marketMsg);
        // The count goes up only once the update has been queued; an update with an unparsable
        // market message is dropped without being counted.
        req.onMessageReceived();
        return;
      }

      case SnapshotComplete:
      {
        int expected = snapMsg.getMessageCount();
        // For example, 3 updates counted and a message count of 4 sets an error, yet the request
        // still closes and the callback gets 3.
        if (expected != received)
        {
          err = "Received " + received + " snapshots for " + topic + " (" + ott + "), but was expecting " + expected;
          logger.debug(err);
          break;
        }

        logger.debug("Received all {} snapshots for {} ({})", received, topic, ott);
        break;
      }

      case SnapshotError:
        err = "Failed to receive snapshots for " + topic + " (" + ott + "): " + snapMsg.getError();
        break;

      default:
        logger.warn("Received unexpected subscription message. Type: {}, Message: {}", snapMsg.getType(), msg);
        return;
    }

    // Reached only from SnapshotComplete or SnapshotError; unknown types return above and leave
    // the request open.
    completeRequest(ott);
    m_onSnapComplete.handleRequestComplete(topic, received, err);
  }

  /**
   * Reports the partial count with a fixed error text; unlike a completion message, it does not
   * call completeRequest here.
   */
  public void handleRequestTimeout(String ott, Request req)
  {
    m_onSnapComplete.handleRequestComplete(req.getDescriptor(), req.getMessagesReceived(), "Timeout exceeded");
  }

  private static final Logger logger = LogManager.getLogger(ODSnapshotChannel.class);
  private final NotifyQueue<MarketDataMessage> m_notifyQueue;
  private final RequestCompleteCallback m_onSnapComplete;
  private final MessageLatencyTracker m_latencyTracker;
}
