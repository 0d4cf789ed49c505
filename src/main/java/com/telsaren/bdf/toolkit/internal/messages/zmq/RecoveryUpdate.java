package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.message_lib.md.MDMessage;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a RecoveryUpdate message from a BDF Gateway.
 */
public class RecoveryUpdate extends RecoveryMessage {
  // The data update
  private MDMessage m_msg;

  /**
   * Creates a new RecoveryUpdate message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public RecoveryUpdate(final ZMsg msg) {
    super(msg, RecoveryMessageType.RecoveryUpdate);
  }

  /**
   * @return the data update
   */
  @Override
  public MDMessage getMessage() {
    return m_msg;
  }

  /**
   * The data update is the only frame popped here, after whatever frames super.processMessage
   * consumes, so it must stay the last pop.
   */
  @Override
  protected void processMessage(final ZMsg msg) {
    super.processMessage(msg);

    // Process recovery feed message frames
    m_msg = frameToMDMessage(msg.pop());
  }
}
