package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a RecoveryResponse message from a BDF Gateway.
 */
public class RecoveryResponse extends ControlMessage {
  private String m_topic;

  /**
   * Creates a new RecoveryResponse message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public RecoveryResponse(final ZMsg msg) {
    super(msg, ControlMessageType.RecoveryResponse);
  }

  /**
   * @return the topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * Frames are consumed strictly in order after those taken by super.processMessage. The topic is
   * the fourth frame here, so reordering these pops would misread every field.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    super.processMessage(msg);

    // Process request ID frame
    extractRequestId(msg.pop());

    // Process response code frame
    extractResponseCode(msg.pop());

    // Process failure reason frame
    extractResponseKey(msg.pop());

    // Process topic frame
    m_topic = frameToTopic(msg.pop());
  }
}
