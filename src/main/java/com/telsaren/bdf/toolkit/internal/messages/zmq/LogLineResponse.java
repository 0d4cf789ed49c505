package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * LogLineResponse
 * <p>
 * Class that represents the MDS Server response to a log line request with the following format:<br/>
 * [Request ID frame][Response code frame][Batch ID frame]
 * 
 */
public class LogLineResponse extends ControlMessage {
    
    private String m_batchId;

    public LogLineResponse(ZMsg msg) {
        super(msg, ControlMessageType.LogLineResponse);
    }    
    
    @Override
    public String getBatchId() {
        return m_batchId;
    }
    
    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        extractRequestId(msg.pop());
        extractResponseCode(msg.pop());
        // There is no response key frame, so getResponseKey() returns null. The batch ID is the
        // third frame after the header.
        m_batchId = ZFrameConverter.toString(msg.pop());
    }

}
