package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.util.EncryptionHandler;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SnapshotPermissionResponse message from a BDF Gateway.
 */
public class SnapshotPermissionResponse extends ControlMessage {
  // The snapshot sub-topic
  private String m_topic;

  // The encryption initialization vector
  private byte[] m_iv;

  // The encrypted one-time sub-topic
  private byte[] m_ottEncrypted;

  /**
   * Creates a new SnapshotPermissionResponse message from the provided ZeroMQ
   * message.
   *
   * @param msg the ZeroMQ message
   */
  public SnapshotPermissionResponse(final ZMsg msg) {
    super(msg, ControlMessageType.SnapshotPermissionResponse);
  }

  /**
   * @return the snapshot sub-topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * @return the one-time snapshot sub-topic
   */
  @Override
  public String getOneTimeTopic(EncryptionHandler cryptor) {
    // The IV and encrypted topic are set only for a successful response and stay null otherwise,
    // so this is meaningful only after success.
    return new String(cryptor.decrypt(m_ottEncrypted, m_iv));
  }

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
    m_topic = frameToTopic(msg.pop());

    // The IV and encrypted one-time topic frames are popped only on success, IV first. On failure
    // they are not read.
    if (isSuccess()) {
      // Process encryption IV
      m_iv = msg.pop().getData();

      // Process encrypted one time topic
      m_ottEncrypted = msg.pop().getData();
    }
  }
}
