package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SnapshotResponse message from a BDF Gateway.
 */
public class SnapshotResponse extends ControlMessage {
  // The snapshot topic
  private String m_topic;

  /**
   * Creates a new SnapshotResponse message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public SnapshotResponse(final ZMsg msg) {
    super(msg, ControlMessageType.SnapshotResponse);
  }

  /**
   * @return the snapshot topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * Frame order is request ID, response code, failure reason, then topic. The topic is read with
   * ZFrameConverter.toString, not frameToTopic as in the other responses.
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

    // Process topic frame: <topic>
    m_topic = ZFrameConverter.toString(msg.pop());
  }
}
