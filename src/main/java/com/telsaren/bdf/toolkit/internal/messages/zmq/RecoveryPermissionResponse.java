package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.util.EncryptionHandler;

import org.zeromq.ZMsg;

/**
 * RecoveryPermissionResponse
 * <p>
 * Class that represents a MDS Server recovery permission response with the following format:<br/>
 * [Request ID frame][Response code frame][Response key frame][Topic frame]
 * ([IV frame][Encrypted OTT frame] if code == "OK")
 * 
 */
public class RecoveryPermissionResponse extends ControlMessage {
    
    private String m_topic;
    private byte[] m_iv;
    private byte[] m_ottEncrypted;
    
    public RecoveryPermissionResponse(ZMsg msg) {
        super(msg, ControlMessageType.RecoveryPermissionResponse);
    }
    
    @Override
    public String getTopic() {
        return m_topic;
    }
    
    @Override
    public String getOneTimeTopic(EncryptionHandler cryptor) {
        // Call this only after a successful response. Otherwise the IV and encrypted topic were
        // never read and are still null. The decrypted bytes are turned into a String using the
        // platform default charset.
        return new String(cryptor.decrypt(m_ottEncrypted, m_iv));
    }

    @Override
    protected void processMessage(ZMsg msg) {
        super.processMessage(msg);
        extractRequestId(msg.pop());
        extractResponseCode(msg.pop());
        extractResponseKey(msg.pop());
        m_topic = frameToTopic(msg.pop());
        // The IV and encrypted one-time-topic frames are present only when the code is "OK", so
        // they are popped only then.
        if (isSuccess()) {
            m_iv = msg.pop().getData();
            m_ottEncrypted = msg.pop().getData();
        }
    }
}
