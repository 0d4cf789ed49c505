package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * LoginResponse
 * <p>
 * Class that represents a MDS Server login response with the following format:<br/>
 * [Request ID frame][Response code frame][Response key frame]
 * 
 */
public class LoginResponse extends ControlMessage {
    
    public LoginResponse(ZMsg msg) {
        super(msg, ControlMessageType.LoginResponse);
    }
    
    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // Pop order must match the wire layout: request ID, response code, response key.
        extractRequestId(msg.pop());
        extractResponseCode(msg.pop());
        extractResponseKey(msg.pop());
    }
}
