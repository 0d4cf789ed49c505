package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * Message wrapper for an unsubscribe response message from a BDF Gateway.
 */
public class UnsubscribeResponse extends ControlMessage {
  // The one-time sub-topic
  private String m_ott;

  // The streaming sub-topic
  private String m_topic;

  /**
   * Creates a new unsubscribe response message from the provided ZeroMQ
   * message.
   *
   * @param msg the ZeroMQ message
   */
  public UnsubscribeResponse(final ZMsg msg) {
    super(msg, ControlMessageType.UnsubscribeResponse);
  }

  /**
   * @return the one-time sub-topic
   */
  @Override
  public String getOneTimeTopic() {
    return m_ott;
  }

  /**
   * @return the streaming sub-topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * This uses the same layout as SubscribeResponse: the one-time topic sits where other responses
   * carry the request ID, so no request ID is extracted. The pop order must stay as written.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    super.processMessage(msg);

    // Process OTT response frame
    m_ott = frameToTopic(msg.pop());

    // Process response code frame
    extractResponseCode(msg.pop());

    // Process failure reason frame
    extractResponseKey(msg.pop());

    // Process topic frame
    m_topic = frameToTopic(msg.pop());
  }
}
