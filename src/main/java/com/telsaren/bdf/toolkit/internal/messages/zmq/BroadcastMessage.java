package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.bdf.zmq.ZFrameConverter;
import com.telsaren.message_lib.md.MDMessage;
import com.telsaren.message_lib.md.MessageGenerator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.zeromq.ZFrame;
import org.zeromq.ZMsg;

/**
 * BroadcastMessage
 * <p>
 * Base class for topic messages (Control messages, recovery update messages, and market data updates).
 * 
 */
abstract class BroadcastMessage {
    private static final Logger logger = LogManager.getLogger(BroadcastMessage.class);
    
    protected static final int OTTLength = 36;
    /**
     * Frames after the header are decoded through m_converter in little-endian order, while the
     * 9-byte header itself is big-endian.
     */
    private static final ByteOrder MsgByteOrder = ByteOrder.LITTLE_ENDIAN;
    
    protected byte m_protocol;
    protected byte m_msgType;
    protected long m_timestamp;
    protected UUID m_requestId;
    protected ZFrameConverter m_converter;
    protected final boolean m_valid;
    
    /**
     * Appends timestamp and type to protocol identifier frame
     * <p>
     * Protocol is stored in the upper four bits of the first byte.<br/>
     * Type is the message to be sent.<br/>
     * Time is the number of nanoseconds elapsed since the POSIX epoch (00:00:00 January 1st, 1970).
     * 
     * @param type The message type.
     * @return The complete ZeroMQ message header
     * @note The header is composed in Big-Endian order.
     */
    public static ZFrame generateHeader (byte type) {
        // The 9 bytes are one protocol/type byte followed by an 8-byte long. ByteBuffer defaults
        // to big-endian, and getMessageTimestamp relies on that.
        ByteBuffer buffer = ByteBuffer.allocate(9);
        byte protocol = 2;
        // Protocol 2 goes in the upper four bits and the type in the lower four. For type 0x03 the
        // first byte is 0x23.
        byte protocolAndType = (byte) (protocol << 4 | type);
        buffer.put(protocolAndType);
        // Append time in nanoseconds
        buffer.putLong(TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));
        return new ZFrame(buffer.array());
    }    
    
    protected static String frameToTopic (ZFrame frame) {
        return ZFrameConverter.toString(frame);
    }
        
    protected static byte getMessageType (ZFrame header) {
        // An empty frame gives -1, which as a byte equals 0xFF. That is the code of the Invalid
        // entry in both type enums.
        if (header.size() < 1)
            return -1;
        // The type is held in the lower four bits of the first byte
        return (byte)(header.getData()[0] & 0x0F);
    }

    protected static long getMessageTimestamp (ZFrame header) {
        // Only a 9-byte header is accepted. The long is read at absolute index 1, so it spans
        // bytes 1 to 8.
        if (header.size() != 9)
            throw new IllegalArgumentException("Invalid message header: " + header);
        // The header is read in Big-Endian order
        final ByteBuffer buffer = ZFrameConverter.getBuffer(ByteOrder.BIG_ENDIAN, header);
        // move past the protocol byte
        return buffer.getLong(1);
    }

    protected static MDMessage frameToMDMessage(ZFrame frame) {
        return MessageGenerator.createFromBytes(frame.getData());
    }

    public BroadcastMessage(ZMsg msg) {
        boolean valid = true;
        m_converter = new ZFrameConverter(MsgByteOrder);
        // processMessage runs inside this constructor, before subclass constructors finish.
        // Subclass fields it assigns must have no initializers, or those initializers would
        // overwrite the parsed values afterwards.
        try {
            processMessage(msg);
        } catch (IllegalArgumentException | NoSuchElementException e) {
            logger.warn("Unable to process broadcast message - {}", e.getMessage());
            valid = false;
        }
        m_valid = valid;
    }

    public boolean isValid() {
        return m_valid;
    }

    public UUID getId() {
        return m_requestId;
    }
    
    public long getTimestampNs() {
        return m_timestamp;
    }
    
    public long getTimestampMs() {
        return TimeUnit.NANOSECONDS.toMillis(m_timestamp);
    }

    @Override
    public abstract String toString();

    protected abstract void processMessage(ZMsg msg) throws IllegalArgumentException, NoSuchElementException;
    
    protected void extractHeader(ZFrame frame) {
        if (frame.size() != 9)
            throw new IllegalArgumentException("Invalid message header: " + frame);
        byte b = frame.getData()[0];
        // For header byte 0x23 this gives protocol 2 and type 3.
        m_protocol = (byte) (b >>> 4);
        m_msgType = (byte) (b & 0x0F);
        m_timestamp = getMessageTimestamp(frame);
    }
    
    protected void extractRequestId(ZFrame frame) {
        m_requestId = ZFrameConverter.toUUID(frame);
    }
}
