package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * LogoutResponse
 * <p>
 * Class that represents a MDS Server logout response with the following format:<br/>
 * [Request ID frame][Response code frame][Response key frame]
 * 
 */
public class LogoutResponse extends ControlMessage {
    
    public LogoutResponse(ZMsg msg) {
        super(msg,ControlMessageType.LogoutResponse);
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // This is the same layout as LoginResponse. Popping out of order would put frames into the
        // wrong fields.
        extractRequestId(msg.pop());
        extractResponseCode(msg.pop());
        extractResponseKey(msg.pop());
    }
    
}
