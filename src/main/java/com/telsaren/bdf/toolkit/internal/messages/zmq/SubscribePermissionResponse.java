package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.util.BinaryConverter;
import com.telsaren.bdf.util.EncryptionHandler;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a SubscribePermissionResponse message from a BDF Gateway.
 */
public class SubscribePermissionResponse extends ControlMessage {
  // The streaming (non-decrypted) topic
  private String m_topic;

  // The port on which to subscribe
  private short m_port;

  // The encryption initialization vector
  private byte[] m_iv;

  // The encrypted one-time subscription topic
  private byte[] m_ottEncrypted;

  /**
   * Creates a new SubscribePermissionResponse message from the provided ZeroMQ
   * message.
   *
   * @param msg the ZeroMQ message
   */
  public SubscribePermissionResponse(final ZMsg msg) {
    super(msg, ControlMessageType.SubscribePermissionResponse);
  }

  /**
   * @return the streaming sub-topic
   */
  @Override
  public String getTopic() {
    return m_topic;
  }

  /**
   * @return the unsigned port as an integer
   */
  @Override
  public int getPort() {
    // The port arrives as a signed short, and masking recovers the unsigned value: a stored -25536
    // yields 40000. It is 0 when the response failed, since the port frame is then never read.
    return m_port & 0xFFFF;
  }

  /**
   * @return the one-time sub-topic
   */
  @Override
  public String getOneTimeTopic(EncryptionHandler cryptor) {
    // Both arrays stay null unless the response succeeded, so this is meaningful only for
    // successful responses.
    return new String(cryptor.decrypt(m_ottEncrypted, m_iv));
  }

  /**
   * The IV and encrypted topic are printed as hex, or as null for a failed response. The port is
   * appended as the raw short.
   */
  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();
    str.append("SubscribePermissionResponse [");
    str.append(" Protocol: ");
    str.append(m_protocol);
    str.append(", Type: ");
    str.append(m_msgType);
    str.append(", Timestamp: ");
    str.append(m_timestamp);
    str.append(", Request ID: ");
    str.append(m_requestId);
    str.append(", Response Code: ");
    str.append(getResponseCode());
    str.append(", Response Key: ");
    str.append(getResponseKey());
    str.append(", Topic: ");
    str.append(m_topic);
    str.append(", Port: ");
    str.append(m_port);
    str.append(", Encryption IV: ");
    str.append(m_iv == null ? null : BinaryConverter.toHex(m_iv));
    str.append(", Encrypted OTT: ");
    str.append(m_ottEncrypted == null ? null : BinaryConverter.toHex(m_ottEncrypted));
    str.append(" ]");
    return str.toString();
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

    // Port, IV and encrypted one-time topic are popped only on success, in that order. On failure
    // these frames are not read and the fields keep their defaults: 0 and null.
    if (isSuccess()) {
      // Process port
      m_port = m_converter.toShort(msg.pop());

      // Process encryption IV
      m_iv = msg.pop().getData();

      // Process one time topic
      m_ottEncrypted = msg.pop().getData();
    }
  }
}
