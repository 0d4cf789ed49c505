package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.message_lib.md.MDMessage;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SnapshotUpdate message from a BDF Gateway.
 */
public class SnapshotUpdate extends StreamingMessage {
  // The data update
  private MDMessage m_msg;

  // The snapshot topic
  private String m_topic;

  // The OTT associated with the snapshot topic
  private String m_ott;

  /**
   * Creates a new SnapshotUpdate message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public SnapshotUpdate(final ZMsg msg) {
    super(msg, StreamingMessageType.SnapshotUpdate);
  }

  /**
   * @return the data update
   */
  @Override
  public MDMessage getMessage() {
    return m_msg;
  }

  /**
   * @return the one time topic
   */
  @Override
  public String getOneTimeTopic() {
    return m_ott;
  }

  /**
   * Gets the snapshot topic.
   *
   * @return the snapshot topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * Pops all five frames itself without super.processMessage. The response code frame is discarded
   * to keep the data frame aligned.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    /*
     * Process topic frame: <ott/shot topic> Note: The OTT is the first 36
     * bytes, followed by the one time topic separator, and then the topic
     */
    final byte[] subject = msg.pop().getData();
    // The subject must hold at least 37 bytes: a 36-byte one-time topic, then a separator byte at
    // index 36 that is skipped.
    m_ott = new String(subject, 0, OTTLength);
    // A 50-byte subject gives bytes 37 to 49, a 13-byte topic.
    m_topic = new String(subject, 37, subject.length - 37);

    // Process header frame
    extractHeader(msg.pop());

    // Process request ID frame
    extractRequestId(msg.pop());

    // Process response code frame, which is unused
    msg.pop();

    // Process feed message frame
    m_msg = frameToMDMessage(msg.pop());
  }
}
