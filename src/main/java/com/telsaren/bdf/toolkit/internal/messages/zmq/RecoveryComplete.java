package com.telsaren.bdf.toolkit.internal.messages.zmq;

import org.zeromq.ZMsg;

/**
 * RecoveryComplete
 * <p>
 * Class that represents a MDS Server recovery complete message with the following format:<br/>
 * [Topic frame][Header frame][Message count frame]
 *
 */
public class RecoveryComplete extends RecoveryMessage {
    
    private int m_count;
    
    public RecoveryComplete(ZMsg msg) {
        super(msg, RecoveryMessageType.RecoveryComplete);
    }

    @Override
    public int getMessageCount() {
        return m_count;
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // The count is decoded with the little-endian converter, unlike the big-endian header
        // timestamp.
        m_count = m_converter.toInteger(msg.pop());
    }
}
