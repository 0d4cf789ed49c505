package com.telsaren.bdf.zmq;

import com.telsaren.bdf.util.BinaryConverter;
import com.telsaren.bdf.util.EncryptionHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.zeromq.ZFrame;
import org.zeromq.ZMQ;

/**
 * Converts ZFrame binary messages into primitives.
 */
public class ZFrameConverter
{
    /**
     * Converts a ZFrame to an integer using the specified byte order. Throws an {@link IllegalArgumentException}
     * if the frame does not contain an integer.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return integer contained in the frame
     */
    public static int toInteger(ByteOrder order, ZFrame frame)
    {
        // Validate frame size
        if (frame.size() != Integer.BYTES)
        {
            // The size must match exactly. A 3- or 5-byte frame is rejected rather than padded or
            // truncated.
            throw new IllegalArgumentException("Frame does not contain an integer: " + frame);
        }

        // Example: bytes 00 00 01 02 read as 258 with BIG_ENDIAN and as 33619968 (0x02010000) with
        // LITTLE_ENDIAN.
        return getBuffer(order, frame).getInt();
    }

    /**
     * Converts a ZFrame to a long using the specified byte order. Throws an {@link IllegalArgumentException} if
     * the frame does not contain a long.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return long contained in the frame
     */
    public static long toLong(ByteOrder order, ZFrame frame)
    {
        // Validate frame size
        if (frame.size() != Long.BYTES)
        {
            throw new IllegalArgumentException("Frame does not contain a long: " + frame);
        }

        // Exactly 8 bytes are read. Any other size has already been rejected above.
        return getBuffer(order, frame).getLong();
    }

    /**
     * Converts a ZFrame to a short using the specified byte order. Throws an {@link IllegalArgumentException} if
     * the frame does not contain a short.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return short contained in the frame
     */
    public static short toShort(ByteOrder order, ZFrame frame)
    {
        // Validate frame size
        if (frame.size() != Short.BYTES)
        {
            throw new IllegalArgumentException("Frame does not contain a short: " + frame);
        }

        // Example: bytes 01 00 read as 256 with BIG_ENDIAN and as 1 with LITTLE_ENDIAN.
        return getBuffer(order, frame).getShort();
    }

    /**
     * Decrypt a payload using the provided initialization vector and key
     * @param ivFrame frame containing initialization vector
     * @param dataFrame frame containing data to decrypt
     * @param key key used to encrypt and decrypt data
     * @return decrypted data, null if either of the input fields are empty
     */
    public static byte[] toPayload(ZFrame ivFrame, ZFrame dataFrame, byte[] key)
    {
        // Verify non-empty IV and ciphertext frames
        // TODO: refactor encrypt/decrypt functionality
        if (ivFrame.size() == 0 || dataFrame.size() == 0)
        {
            // No decryption is attempted on an empty IV or empty ciphertext. Callers must handle
            // the null.
            return null;
        }

        // Retrieve the IV and data from the ZFrames
        byte[] iv = ivFrame.getData();
        byte[] payload = dataFrame.getData();

        // Decrypt the data using the specified key
        EncryptionHandler eh = new EncryptionHandler(key);
        return eh.decrypt(payload, iv);
    }

    /**
     * Converts a ZFrame to a UUID.
     * @param frame frame to parse
     * @return UUID contained in the frame
     */
    public static UUID toUUID(ZFrame frame)
    {
        return BinaryConverter.toUUID(frame.getData());
    }

    /**
     * Returns a UTF-8 String representation
     * @param frame frame from which to obtain the String
     * @return String contained in the frame
     */
    public static String toString(ZFrame frame)
    {
        // Decodes the whole frame with the ZeroMQ charset. No length or terminator check is done.
        return frame.getString(ZMQ.CHARSET);
    }

    /**
     * Converts a ZFrame to an integer using the specified byte order. Returns null if the frame does not contain
     * an integer.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return integer contained in the frame, null if the frame does not contain an integer
     */
    public static Integer toIntegerSafe(ByteOrder order, ZFrame frame)
    {
        try
        {
            // Only the size-mismatch IllegalArgumentException becomes null. Any other exception
            // still propagates.
            return toInteger(order, frame);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Converts a ZFrame to a long using the specified byte order. Returns null if the frame does not contain a long.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return long contained in the frame, null if the frame does not contain a long.
     */
    public static Long toLongSafe(ByteOrder order, ZFrame frame)
    {
        try
        {
            // A frame that is not exactly 8 bytes yields null instead of throwing.
            return toLong(order, frame);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Converts a ZFrame to a short using the specified byte order. Returns null if the frame does not contain a
     * short.
     * @param order byte order to use in conversion
     * @param frame frame to convert
     * @return short contained in the frame, null if the frame does not contain a short.
     */
    public static Short toShortSafe(ByteOrder order, ZFrame frame)
    {
        try
        {
            // A frame that is not exactly 2 bytes yields null instead of throwing.
            return toShort(order, frame);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Wraps a byte array with a {@link ByteBuffer} configured with the specified byte order.
     * @param order byte order
     * @param frame frame to wrap
     * @return configured {@link ByteBuffer} object
     */
    public static ByteBuffer getBuffer(ByteOrder order, ZFrame frame)
    {
        // The buffer starts at position 0 and covers the whole frame. The byte order affects only
        // multi-byte reads.
        return ByteBuffer.wrap(frame.getData()).order(order);
    }

    /**
     * ByteOrder used to convert ZFrames to primitives
     */
    private ByteOrder m_order;

    /**
     * Initializes an instance of {@link ZFrameConverter}
     * @param order byte order to use in conversions
     */
    public ZFrameConverter(ByteOrder order)
    {
        // The instance methods below delegate to the static ones with this order. setOrder changes
        // the order for all later calls.
        m_order = order;
    }

    /**
     * Gets the {@link ByteOrder} used to convert ZFrames
     * @return current {@link ByteOrder}
     */
    public ByteOrder getOrder()
    {
        return m_order;
    }

    /**
     * Sets the {@link ByteOrder} used to convert ZFrames.
     * @param order new {@link ByteOrder} to use
     */
    public void setOrder(ByteOrder order)
    {
        m_order = order;
    }

    /**
     * Converts a ZFrame to an integer using the current byte order. Throws an {@link IllegalArgumentException} if the
     * frame does not contain an integer.
     * @param frame frame to convert
     * @return integer contained in the frame
     */
    public int toInteger(ZFrame frame)
    {
        return toInteger(m_order, frame);
    }

    /**
     * Converts a ZFrame to a long using the current byte order. Throws an {@link IllegalArgumentException} if the
     * frame does not contain a long.
     * @param frame frame to convert
     * @return long contained in the frame
     */
    public long toLong(ZFrame frame)
    {
        return toLong(m_order, frame);
    }

    /**
     * Converts a ZFrame to a short using the current byte order. Throws an {@link IllegalArgumentException} if the
     * frame does not contain a short.
     * @param frame frame to convert
     * @return short contained in the frame
     */
    public short toShort(ZFrame frame)
    {
        return toShort(m_order, frame);
    }

    /**
     * Converts a ZFrame to an integer using the current byte order. Returns null if the frame does not contain an
     * integer.
     * @param frame frame to convert
     * @return integer contained in the frame, null if the frame does not contain an integer
     */
    public Integer toIntegerSafe(ZFrame frame)
    {
        return toIntegerSafe(m_order, frame);
    }

    /**
     * Converts a ZFrame to a long using the current byte order. Returns null if the frame does not contain a long.
     * @param frame frame to convert
     * @return long contained in the frame, null if the frame does not contain a long.
     */
    public Long toLongSafe(ZFrame frame)
    {
        return toLongSafe(m_order, frame);
    }

    /**
     * Converts a ZFrame to a short using the current byte order. Returns null if the frame does not contain a
     * short.
     * @param frame frame to convert
     * @return short contained in the frame, null if the frame does not contain a short.
     */
    public Short toShortSafe(ZFrame frame)
    {
        return toShortSafe(m_order, frame);
    }

    /**
     * Wraps a byte array with a {@link ByteBuffer} configured with the current byte order.
     * @param frame frame to wrap
     * @return configured {@link ByteBuffer} object
     */
    public ByteBuffer getBuffer(ZFrame frame)
    {
        return getBuffer(m_order, frame);
    }
}
