package com.telsaren.bdf.toolkit.internal.messages.zmq;

import com.telsaren.message_lib.md.MDMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.zeromq.ZFrame;
import org.zeromq.ZMsg;

/**
 * Base class for messages received on the feed socket.
 */
public abstract class StreamingMessage extends BroadcastMessage {
  /**
   * Type enumeration for a feed message
   */
  public enum StreamingMessageType {
    /**
     * An invalid message type
     */
    Invalid(255, msg -> null),

    /**
     * A feed message containing real-time data updates
     */
    StreamingUpdate(0, msg -> new StreamingUpdate(msg)),

    /**
     * A feed message containing snapshot data updates
     */
    SnapshotUpdate(1, msg -> new SnapshotUpdate(msg)),

    /**
     * A feed message indicating the end of a snapshot send
     */
    SnapshotComplete(2, msg -> new SnapshotComplete(msg)),

    /**
     * A feed message indicating an error occurred during a snapshot send
     */
    SnapshotError(3, msg -> new SnapshotError(msg));

    /**
     * The factory for creating the proper message from a ZeroMQ message
     */
    private final Function<ZMsg, StreamingMessage> m_factory;

    /**
     * @return the message type
     */
    public byte type() {
      // Invalid reports -1 here, because 255 wraps when stored as a byte.
      return m_type;
    }

    // The message type
    private final byte m_type;

    // A map of message types to the message type enum
    private static final HashMap<Byte,StreamingMessageType> m_types;

    // Populate the message types map
    static {
      m_types = new HashMap<>();
      // Type bytes must be unique. A duplicate would replace the earlier constant in the map and
      // make that constant unreachable through get.
      for (final StreamingMessageType t : StreamingMessageType.values()) {
        m_types.put(t.m_type, t);
      }
    }

    /**
     * Gets the message type for a feed message.
     *
     * @param type the message type byte value
     * @return the message type, or {@link #Invalid} if unknown
     */
    public static StreamingMessageType get(final byte type) {
      // Unknown bytes fall back to Invalid, so this never returns null.
      StreamingMessageType t = m_types.get(type);
      if (t == null) {
        t = Invalid;
      }
      return t;
    }

    /**
     * Creates a new StreamingMessageType with the provided type value and
     * message factory.
     *
     * @param type the message type value
     * @param factory the message factory for this type
     */
    private StreamingMessageType(final int type, final Function<ZMsg, StreamingMessage> factory) {
      // Values above 127 wrap in this cast: Invalid's 255 is stored as (byte) -1, so get((byte)
      // 0xFF) finds Invalid through the map.
      m_type = (byte) type;
      m_factory = factory;
    }

    /**
     * Creates a new instance of a subclass of StreamingMessage wrapping the
     * given ZeroMQ message.
     *
     * @param msg the ZeroMQ message
     * @return the new StreamingMessage
     */
    public StreamingMessage create(final ZMsg msg) {
      // The Invalid factory returns null, so this returns null for unknown or malformed messages.
      return m_factory.apply(msg);
    }
  }

  /**
   * Gets the message type from a ZeroMQ streaming message.
   *
   * @param msg the ZeroMQ message
   * @return the message type
   */
  public static StreamingMessageType getMessageType(final ZMsg msg) {
    // Need (1) topic and (1) header frame
    if (msg.size() < 2) {
      return StreamingMessageType.Invalid;
    }
    // Iterating reads frames without removing them, so the message keeps every frame for the
    // subclass parsers, which pop from the topic frame onward.
    final Iterator<ZFrame> it = msg.iterator();

    // Process topic frame
    it.next();

    // Process header frame
    final ZFrame headerFrame = it.next();

    // Get the message type from the header frame
    return StreamingMessageType.get(BroadcastMessage.getMessageType(headerFrame));
  }

  /**
   * Instantiates the correct sub-class of {@link StreamingMessage} based on the
   * message type.
   *
   * @param msg the ZeroMQ message
   * @return the wrapper for the message
   * @see StreamingMessageType#get(byte)
   */
  public static StreamingMessage create(final ZMsg msg) {
    // Returns null for Invalid, including any message with fewer than two frames.
    return getMessageType(msg).create(msg);
  }

  /**
   * Gets the timestamp (in nanoseconds) for a feed message, or 0 if the message
   * is invalid.
   *
   * @param msg the ZeroMQ message
   * @return the timestamp for the message
   */
  public static long getMessageTimestampNs(final ZMsg msg) {
    // Need (1) topic and (1) header frame
    if (msg.size() < 2) {
      return 0;
    }
    final Iterator<ZFrame> it = msg.iterator();

    // Process topic frame
    it.next();

    // Process header frame
    final ZFrame headerFrame = it.next();

    // A header rejected with IllegalArgumentException gives 0, the same as a too-short message, so
    // 0 cannot be told apart from a real zero timestamp.
    try {
      // Get the timestamp from the header frame
      return BroadcastMessage.getMessageTimestamp(headerFrame);
    } catch (final IllegalArgumentException e) {
      return 0;
    }
  }

  /**
   * Gets the timestamp (in milliseconds) for a feed message, or 0 if the
   * message is invalid.
   *
   * @param msg the ZeroMQ message
   * @return the timestamp for the message
   */
  public static long getMessageTimestampMs(final ZMsg msg) {
    // Truncates toward zero: 1,999,999 ns becomes 1 ms. Invalid messages still give 0.
    return TimeUnit.NANOSECONDS.toMillis(getMessageTimestampNs(msg));
  }

  /**
   * Gets the topic associated with a feed message, or the topic following the
   * one time topic for a snapshot update. If no such topic exists (i.e.,
   * invalid message), this returns the empty string.
   *
   * @param type the message type
   * @param msg the ZeroMQ message
   * @return the topic for the message
   */
  public static String getMessageTopic(final StreamingMessageType type, final ZMsg msg) {
    if (msg.size() < 1) {
      return "";
    }
    // getFirst reads the topic frame without removing it.
    final byte[] subject = msg.getFirst().getData();
    // A snapshot subject shorter than 37 bytes gives the empty string instead of an exception.
    // Exactly 37 bytes gives an empty topic.
    if (type == StreamingMessageType.SnapshotUpdate) {
      // Snapshot topic: <ott/shot topic>
      // The OTT is the first 36 bytes, followed by the one time topic
      // separator, and then the topic
      if (subject.length < 37) {
        return "";
      }
      // Skips the 36-byte one-time topic and the separator byte. A 50-byte subject yields a
      // 13-byte topic.
      return new String(subject, 37, subject.length - 37);
    } else {
      // Topic: <topic>
      return new String(subject);
    }
  }

  // The type of the feed message
  private StreamingMessageType m_type;

  /**
   * Creates a new StreamingMessage message from the provided ZeroMQ message.
   *
   * @param msg the ZeroMQ message
   * @param type the message type
   */
  public StreamingMessage(final ZMsg msg, final StreamingMessageType type) {
    super(msg);
    m_type = type;
  }

  /**
   * @return the type of the message
   */
  public StreamingMessageType getType() {
    return m_type;
  }

  /**
   * Relies on the subclass overrides. Null, and -1 for the count, are the base defaults meaning
   * absent, so those parts are left out.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(getType() + "[");
    if (getTopic() != null) {
      sb.append("Topic: ").append(getTopic()).append(", ");
    }
    sb.append("Protocol: ").append(m_protocol);
    sb.append(", Timestamp: ").append(getTimestampNs());
    sb.append(", Request ID: ").append(getId());
    if (getOneTimeTopic() != null) {
      sb.append(", One time topic: ").append(getOneTimeTopic());
    }
    if (getMessageCount() != -1) {
      sb.append(", Message count: ").append(getMessageCount());
    }
    if (getError() != null) {
      sb.append(", Error: ").append(getError());
    }
    if (getMessage() != null) {
      final MDMessage message = getMessage();
      sb.append(", MDMessage: ").append("{fields=").append(message.fieldCount()).append(", bytes=")
          .append(message.getSize()).append(", protocol=").append(message.protocol()).append("}");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Gets the message if present.
   *
   * @return the message
   */
  public MDMessage getMessage() {
    return null;
  }

  /**
   * Gets the topic if present.
   *
   * @return the topic
   */
  public String getTopic() {
    return null;
  }

  /**
   * Gets the one time topic if present.
   *
   * @return the one time topic
   */
  public String getOneTimeTopic() {
    return null;
  }

  /**
   * Gets the message count if present.
   *
   * @return the message count
   */
  public int getMessageCount() {
    // -1 means the message carries no count; toString omits it.
    return -1;
  }

  /**
   * Gets the error message if present.
   *
   * @return the error
   */
  public String getError() {
    return null;
  }
}
