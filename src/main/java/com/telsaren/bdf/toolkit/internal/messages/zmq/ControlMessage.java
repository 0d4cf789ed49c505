/*
 * Turns ZeroMQ multipart control messages into typed objects. The static create reads the type
 * code from the low four bits of the first frame and passes the message to the matching
 * ControlMessageType factory, whose subclass constructor runs the BroadcastMessage constructor,
 * which calls processMessage. This class's processMessage pops the header frame, so each subclass
 * calls super first and then pops its own frames in wire order, consuming the passed message. The
 * query methods return null or -1 unless a subclass overrides them with parsed values, and
 * toString prints only the values that are present.
 */
package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.util.EncryptionHandler;

import java.util.HashMap;
import java.util.function.Function;

import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * ControlMessage
 * <p>
 * Base class for all MDS Server control messages.
 * 
 */
public abstract class ControlMessage extends BroadcastMessage {

    // All control messages begin with a header with the following format:
    // [Header frame]
    
    /**
     * ControlMessageType
     * <p>
     * Enum for control message types, with factory methods.
     * 
     */
    public enum ControlMessageType {
        /**
         * Invalid's factory returns null. Its code 0xFF becomes byte -1, the same value
         * getMessageType returns for an empty header frame, so an empty header also maps here.
         */
        Invalid                     (0xFF, msg -> null),
        LoginResponse               (0x00, msg -> new LoginResponse(msg)),
        LogoutResponse              (0x01, msg -> new LogoutResponse(msg)),
        SubscribePermissionResponse (0x02, msg -> new SubscribePermissionResponse(msg)),
        RequestResponse             (0x03, msg -> new RequestResponse(msg)),
        ForceDisconnect             (0x04, msg -> new ForceDisconnect(msg)),
        SubscribeResponse           (0x05, msg -> new SubscribeResponse(msg)),
        UnsubscribeResponse         (0x06, msg -> new UnsubscribeResponse(msg)),
        RecoveryPermissionResponse  (0x07, msg -> new RecoveryPermissionResponse(msg)),
        RecoveryResponse            (0x08, msg -> new RecoveryResponse(msg)),
        ConfigurationResponse       (0x09, msg -> new ConfigurationResponse(msg)),
        LogLineResponse             (0x0A, msg -> new LogLineResponse(msg)),
        SnapshotPermissionResponse  (0x0B, msg -> new SnapshotPermissionResponse(msg)),
        SnapshotResponse            (0x0C, msg -> new SnapshotResponse(msg)),
        Heartbeat                   (0x0F, msg -> new Heartbeat(msg));
        
        private static final HashMap<Byte,ControlMessageType> m_types;
        static {
            // Enum constants are created before this static block runs, so values() already holds
            // every constant and each code can be indexed.
            m_types = new HashMap<>();
            for (ControlMessageType t : ControlMessageType.values())
                m_types.put(t.m_type, t);
        }
        
        public static ControlMessageType get(byte type) {
            ControlMessageType t = m_types.get(type);
            // Codes with no constant, such as 0x0D, fall back to Invalid instead of null, so
            // create can always call a factory.
            return t == null ? Invalid : t;
        }
        
        private final byte m_type;
        private final Function<ZMsg,ControlMessage> m_factory;

        private ControlMessageType(int type, Function<ZMsg,ControlMessage> factory) {
            // The cast keeps the low eight bits, so 0xFF is stored as -1 and matches the boxed
            // Byte key used in get.
            m_type = (byte)type;
            m_factory = factory;
        }
        
        public byte type() {
            return m_type;
        }
        
        public ControlMessage create(ZMsg msg) {
            return m_factory.apply(msg);
        }
    };
    
    /**
     * Builds and returns a control message from a ZMQ multipart message.
     * <p>
     * The message is expected to be of the following format:<br/>
     * [Header frame]...
     * 
     * @param msg The ZeroMQ multipart message containing the control message.
     * @return The control message or null if invalid.
     */
    public static ControlMessage create(ZMsg msg) {
        // An empty message returns null before peekFirst is called on it. A non-empty message with
        // an unknown code also returns null, through Invalid.
        if (msg.size() == 0)
            return null;
        // peekFirst leaves the header frame in place so the subclass's processMessage can pop and
        // parse it.
        return ControlMessageType.get(getMessageType(msg.peekFirst())).create(msg);
    }

    private String m_responseCode;
    private String m_responseKey;
    private ControlMessageType m_type;

    public ControlMessage(ZMsg msg, ControlMessageType type) {
        super(msg);
        // The type is assigned only after super(msg) has already parsed the frames, so getType()
        // returns null inside processMessage.
        m_type = type;
    }

    @Override
    protected void processMessage(ZMsg msg) {
        // A header that is not 9 bytes throws IllegalArgumentException, which the BroadcastMessage
        // constructor catches and records by marking the message invalid.
        extractHeader(msg.pop());
    }

    public ControlMessageType getType() {
        return m_type;
    }

    public boolean isSuccess() {
        // Messages with no response code frame, such as Heartbeat, count as successful. Otherwise
        // only the exact string "OK" succeeds.
        return m_responseCode == null ? true : m_responseCode.equals("OK");
    }
    
    public String getResponseCode() {
        return m_responseCode;
    }
    
    public String getResponseKey() {
        return m_responseKey;
    }
    
    protected void extractResponseCode(ZFrame frame) {
        // Subclasses call this after extractRequestId, which is the order of the frames on the
        // wire.
        m_responseCode = frame.getString(ZMQ.CHARSET);
    }
    
    protected void extractResponseKey(ZFrame frame) {
        m_responseKey = frame.getString(ZMQ.CHARSET);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getType() + "[");
        if (getTopic() != null)
            sb.append("Topic: ").append(getTopic()).append(", ");
        sb.append("Protocol: ").append(m_protocol);
        sb.append(", Timestamp: ").append(getTimestampNs());
        sb.append(", Request ID: ").append(getId());
        if (getResponseCode() != null)
            sb.append(", Response Code: ").append(m_responseCode);
        // -1 is the value the default getPort returns to mean no port.
        if (getPort() != -1)
            sb.append(", Port: ").append(getPort());
        if (getResponseText() != null)
            sb.append(", Response text: ").append(getResponseText());
        if (getDescription() != null)
            sb.append(", Description: ").append(getDescription());
        if (getBatchId() != null)
            sb.append(", Batch ID: ").append(getBatchId());
        if (getOneTimeTopic() != null)
            sb.append(", One time topic: ").append(getOneTimeTopic());
        sb.append("]");
        return sb.toString();
    }

    public String getTopic() {
        return null;
    }

    public String getOneTimeTopic() {
        return null;
    }
    
    /**
     * RecoveryPermissionResponse overrides this overload to decrypt its one-time topic with the
     * supplied handler.
     */
    public String getOneTimeTopic(EncryptionHandler cryptor) {
        return null;
    }

    public int getPort() {
        return -1;
    }

    public String getDescription() {
        return null;
    }

    public String getResponseText() {
        return null;
    }

    public String getBatchId() {
        return null;
    }
}
