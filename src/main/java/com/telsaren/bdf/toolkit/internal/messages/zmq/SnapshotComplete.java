package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SnapshotComplete message from a BDF Gateway.
 */
public class SnapshotComplete extends StreamingMessage {
  // The OTT associated with the snapshot topic
  private String m_ott;

  // Message count
  private int m_count;

  /**
   * Creates a new SnapshotComplete message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public SnapshotComplete(final ZMsg msg) {
    super(msg, StreamingMessageType.SnapshotComplete);
  }

  /**
   * @return the count of messages in the snapshot
   */
  @Override
  public int getMessageCount() {
    return m_count;
  }

  /**
   * @return the one time topic
   */
  @Override
  public String getOneTimeTopic() {
    return m_ott;
  }

  /**
   * Does not call super.processMessage; this method pops all five frames itself, topic first, then
   * header. The response code frame is discarded but must still be popped to keep the count frame
   * aligned.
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

    // Process response code frame, which is unused
    msg.pop();

    // Process message count frame
    m_count = m_converter.toInteger(msg.pop());
  }
}
