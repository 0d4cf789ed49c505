package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.message_lib.md.MDMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.function.Function;

import org.zeromq.ZFrame;
import org.zeromq.ZMsg;

/**
 * RecoveryMessage
 * <p>
 * Base class for all MDS Server recovery messages.
 * 
 */
public class RecoveryMessage extends BroadcastMessage {
    
    // All recovery messages begin with a two frame sequence with the following format:
    // [Topic frame][Header frame]
    
    /**
     * RecoveryMessageType
     * <p>
     * Enum for recovery message types, with factory methods.
     * 
     */
    public enum RecoveryMessageType {  
        /**
         * 0xFF is the Invalid code. Every type value other than 0x00 and 0x01 also maps to Invalid
         * through get.
         */
        Invalid (0xFF, msg -> null),
        RecoveryUpdate (0x00, msg -> new RecoveryUpdate(msg)),
        RecoveryComplete (0x01, msg -> new RecoveryComplete(msg));
        
        private static final HashMap<Byte,RecoveryMessageType> m_types;
        static {
            m_types = new HashMap<>();
            for (RecoveryMessageType t : RecoveryMessageType.values())
                m_types.put(t.m_type, t);
        }
        
        public static RecoveryMessageType get(byte type) {
            RecoveryMessageType t = m_types.get(type);
            return t == null ? Invalid : t;
        }
        
        private final byte m_type;
        private final Function<ZMsg,RecoveryMessage> m_factory;

        private RecoveryMessageType(int type, Function<ZMsg,RecoveryMessage> factory) {
            m_type = (byte)type;
            m_factory = factory;
        }
        
        public byte type() {
            return m_type;
        }
        
        public RecoveryMessage create(ZMsg msg) {
            return m_factory.apply(msg);
        }
    };
    
    public static RecoveryMessageType getMessageType(ZMsg msg) {
        // Fewer than two frames cannot hold a topic and a header, so the type is Invalid and
        // create returns null.
        if (msg.size() < 2)
            return RecoveryMessageType.Invalid;
        // The frames are read through an iterator rather than popped. That way the factory still
        // receives the topic and header frames and parses them itself.
        Iterator<ZFrame> it = msg.iterator();
        it.next(); // Topic frame
        ZFrame headerFrame = it.next();
        return RecoveryMessageType.get(BroadcastMessage.getMessageType(headerFrame));
    }
    
    /**
     * Builds and returns a recovery message from a ZMQ multipart message.
     * <p>
     * The message is expected to be of the following format:<br/>
     * [Topic frame][Header frame]...
     * 
     * @param msg The ZeroMQ multipart message containing the recovery message.
     * @return The recovery message or null if invalid.
     */
    public static RecoveryMessage create(ZMsg msg) {
        // For Invalid the factory yields null, so callers must null-check the result.
        return getMessageType(msg).create(msg);
    }
    
    private String m_topic;
    private RecoveryMessageType m_type;
    
    public RecoveryMessage(ZMsg msg, RecoveryMessageType type) {
        super(msg);
        // m_type is set only after super() has parsed, so it is null during processMessage.
        m_type = type;
    }
    
    public RecoveryMessageType getType() {
        return m_type;
    }

    public String getTopic() {
        return m_topic;
    }
    
    @Override
    public String toString() {
        // A -1 from getMessageCount and null from the other getters mean this subclass carries no
        // such value, and those parts are omitted.
        StringBuilder sb = new StringBuilder();
        sb.append(getType() + "[");
        if (getTopic() != null)
            sb.append("Topic: ").append(getTopic()).append(", ");
        sb.append("Protocol: ").append(m_protocol);
        sb.append(", Timestamp: ").append(getTimestampNs());
        sb.append(", Request ID: ").append(getId());
        if (getOneTimeTopic() != null)
            sb.append(", One time topic: ").append(getOneTimeTopic());
        if (getMessageCount() != -1)
            sb.append(", Message count: ").append(getMessageCount());
        if (getMessage() != null) {
            MDMessage message = getMessage();
            sb.append(", MDMessage: ").append("{")
                    .append("fields=").append(message.fieldCount()).append(", ")
                    .append("bytes=").append(message.getSize()).append(", ")
                    .append("protocol=").append(message.protocol()).append("}");
        }
        sb.append("]");
        return sb.toString();
    }
    
    public MDMessage getMessage() {
        return null;
    }
    
    public String getOneTimeTopic() {
        return null;
    }
    
    public int getMessageCount() {
        return -1;
    }
    
    @Override
    protected void processMessage(ZMsg msg) {
        // Unlike control messages, the topic frame comes before the header.
        m_topic = frameToTopic(msg.pop());
        extractHeader(msg.pop());
    }
}
