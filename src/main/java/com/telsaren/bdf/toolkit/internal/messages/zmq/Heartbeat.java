package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * Heartbeat
 * <p>
 * Class that represents a MDS Server heartbeat control message with the following format:<br/>
 * [Request ID frame]
 * 
 */
public class Heartbeat extends ControlMessage {
    
    public Heartbeat(ZMsg msg) {
        super(msg, ControlMessageType.Heartbeat);
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // Only the request ID follows the header. With no response code, isSuccess() is always
        // true.
        extractRequestId(msg.pop());
    }
}
