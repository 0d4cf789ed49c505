package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a Subscribe response message from a BDF Gateway.
 */
public class SubscribeResponse extends ControlMessage {
  // The one-time sub-topic
  private String m_ott;

  // The streaming sub-topic
  private String m_topic;

  /**
   * Creates a new SubscribeResponse message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public SubscribeResponse(final ZMsg msg) {
    super(msg, ControlMessageType.SubscribeResponse);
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
   * Unlike the other control responses, the frame after the common prefix holds the one-time
   * topic, not a request ID, so no request ID is extracted. The pop order must stay as written.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    super.processMessage(msg);

    // Process OTT frame
    m_ott = frameToTopic(msg.pop());

    // Process response code frame
    extractResponseCode(msg.pop());

    // Process failure reason frame
    extractResponseKey(msg.pop());

    // Process topic frame: <topic>
    m_topic = frameToTopic(msg.pop());
  }
}
