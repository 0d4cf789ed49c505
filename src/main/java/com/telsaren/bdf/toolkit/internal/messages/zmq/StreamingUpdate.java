package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.message_lib.md.MDMessage;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a StreamingUpdate message from a BDF Gateway.
 */
public class StreamingUpdate extends StreamingMessage {
  // The data update
  private MDMessage m_msg;

  // The streaming topic
  private String m_topic;

  /**
   * Creates a new StreamingUpdate message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public StreamingUpdate(final ZMsg msg) {
    super(msg, StreamingMessageType.StreamingUpdate);
  }

  /**
   * @return the data update
   */
  @Override
  public MDMessage getMessage() {
    return m_msg;
  }

  /**
   * Gets the streaming topic.
   *
   * @return the streaming topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * Does not call super.processMessage; this method pops exactly three frames: topic, header,
   * data. There is no request ID or response code frame, unlike the snapshot messages.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    // Process topic frame
    m_topic = frameToTopic(msg.pop());

    // Process header frame
    extractHeader(msg.pop());

    // Process feed message frame
    m_msg = frameToMDMessage(msg.pop());
  }
}
