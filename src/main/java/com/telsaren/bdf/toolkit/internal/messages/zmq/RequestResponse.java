package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * Message wrapper for a RequestResponse message from a BDF Gateway.
 */
public class RequestResponse extends ControlMessage {

  /**
   * Creates a new RequestResponse message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   */
  public RequestResponse(final ZMsg msg) {
    super(msg, ControlMessageType.RequestResponse);
  }

  /**
   * Request ID, response code and failure reason follow in this fixed order. Each pop consumes one
   * frame, so the order must match the frame layout.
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
  }
}
