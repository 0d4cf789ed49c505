package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SnapshotError message from a BDF Gateway.
 */
public class SnapshotError extends StreamingMessage {
  // The snapshot topic
  private String m_topic;

  // The OTT associated with the snapshot topic
  private String m_ott;

  // The snapshot error
  private String m_error;

  /**
   * Creates a new SnapshotError message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public SnapshotError(final ZMsg msg) {
    super(msg, StreamingMessageType.SnapshotError);
  }

  /**
   * @return the snapshot topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * @return the one time topic
   */
  @Override
  public String getOneTimeTopic() {
    return m_ott;
  }

  /**
   * @return the snapshot error
   */
  @Override
  public String getError() {
    return m_error;
  }

  /**
   * Does not call super.processMessage; all five frames are popped here. The first frame carries
   * only the one-time topic. The snapshot topic comes from the fourth frame, after the request ID,
   * and the error is the last frame.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    // Process topic frame: <ott>
    // Note: The topic contains only the one time topic - there is no separate
    // OTT frame
    m_ott = ZFrameConverter.toString(msg.pop());

    // Process header frame
    extractHeader(msg.pop());

    // Process request ID frame
    extractRequestId(msg.pop());

    // Process topic frame
    m_topic = frameToTopic(msg.pop());

    // Process error frame
    m_error = ZFrameConverter.toString(msg.pop());
  }
}
