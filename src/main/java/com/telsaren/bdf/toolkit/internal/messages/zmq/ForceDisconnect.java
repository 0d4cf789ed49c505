package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * ForceDisconnect
 * <p>
 * Class that represents a MDS Server control message to force disconnect the client.
 * 
 */
public class ForceDisconnect extends ControlMessage {
    
    private String m_reason;
    
    public ForceDisconnect(ZMsg msg) {
        super(msg, ControlMessageType.ForceDisconnect);
    }

    @Override
    public String getDescription() {
        return m_reason;
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // The reason follows the header directly. No request ID or response code is read, so
        // isSuccess() stays true.
        m_reason = ZFrameConverter.toString(msg.pop());
    }
}
