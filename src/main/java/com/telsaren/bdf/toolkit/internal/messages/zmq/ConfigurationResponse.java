package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;

import org.zeromq.ZMsg;

/**
 * ConfigurationResponse
 * <p>
 * Class that represents a MDS Server configuration response message of the following format:<br/>
 * [Request ID frame][Response code frame][Response key frame][Description frame]
 * ([Response frame] if code == "OK")
 * 
 */
public class ConfigurationResponse extends ControlMessage {
    
    private String m_description;
    private String m_response;
    
    public ConfigurationResponse(ZMsg msg) {
        super(msg, ControlMessageType.ConfigurationResponse);
    }

    @Override
    public String getDescription() {
        return m_description;
    }
    
    @Override
    public String getResponseText() {
        return m_response;
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        // Frames must be popped in wire order: request ID, code, key, then description.
        extractRequestId(msg.pop());
        extractResponseCode(msg.pop());
        extractResponseKey(msg.pop());
        m_description = ZFrameConverter.toString(msg.pop());
        // The response frame exists only when the code is "OK". Otherwise m_response stays null
        // and toString leaves it out.
        if (isSuccess())
            m_response = ZFrameConverter.toString(msg.pop());
    }
}
