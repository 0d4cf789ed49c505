package com.telsaren.bdf.toolkit.internal.messages.json;

import com.telsaren.bdf.util.JsonSerializer;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parent JSON message
 */
public abstract class JsonMessage {
	private static final Logger logger = LogManager.getLogger(JsonMessage.class);

	/**
	 * This is a shared fallback returned by toJson on failure. Callers must not modify the array.
	 */
	private static final byte[] EMPTY_OBJECT = "{}".getBytes();
	/**
	 * The mapper and factory are static and shared by every message.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	private static final JsonFactory jsonFactory = new JsonFactory();
	
	protected enum ProtocolVersion {
		/**
		 * Invalid(0) stands for any unrecognized version number.
		 */
		Invalid(0),
		
		v1(1),
		v2(2);
		
		/**
		 * New outgoing messages use v2 unless a version is passed.
		 */
		public static final ProtocolVersion defaultProtocol = v2;
		
		private static final HashMap<Byte, ProtocolVersion> s_protocolMap = new HashMap<Byte, ProtocolVersion>();
	    static {
	        for (ProtocolVersion pv : ProtocolVersion.values())
	        	s_protocolMap.put(pv.protocol, pv);
	    }
		
		/**
		 * Retrieve the {@link ProtocolVersion} associated with the given protocol number
		 * @param protocol Protocol version number
		 * @return {@link ProtocolVersion} associated with the protocol number
		 */
		public static ProtocolVersion get(final byte protocol) {
			// Numbers without a constant, for example 3, map to Invalid rather than null.
			ProtocolVersion pv = s_protocolMap.get(protocol);
			return (pv == null) ? Invalid : pv;
		}
		
		public final byte protocol;
		/**
		 * Version numbers are narrowed to byte, so they must stay within -128..127.
		 */
		private ProtocolVersion(final int p) { protocol = (byte) p; }
	}
	
	/**
	 * The type of message
	 */
	protected enum MessageType {
		Invalid(""),
		
		AuthenticationRequest("authentication_request"),
		AuthenticationResponse("authentication_response"),
		
		ConfigurationRequest("configuration_request"),
		
		EndpointsRequest("endpoints_request"),
		EndpointsResponse("endpoints_response"),
		
		Heartbeat("heartbeat"),
		
		KeyExchangeResult("key_exchange_result"),
		
		LoginRequest("login_request"),
		LogoutRequest("logout_request"),
		
		PublicKeyMessage("public_key"),
		
		SnapshotRequest("snapshot_request"),
		
		SubscribeRequest("subscribe_request"),
		
		TimeRecoveryRequest("time_recovery_request");
		
		private static final HashMap<String, MessageType> descriptorMap = new HashMap<String, MessageType>();
	    static {
	        // Descriptors must be unique, or a later constant replaces an earlier one in the
	        // lookup.
	        for (MessageType mt : MessageType.values())
	        	descriptorMap.put(mt.descriptor, mt);
	    }
		
		/**
		 * Retrieve the {@link MessageType} associated with the given JSON message type string representation
		 * @param descriptor JSON message type string representation
		 * @return {@link MessageType} associated with given string representation
		 */
		public static MessageType get(final String descriptor) {
			// Unknown or null descriptors return Invalid, never null.
			MessageType mt = descriptorMap.get(descriptor);
			return (mt == null) ? Invalid : mt;
		}
		
		public final String descriptor;
		private MessageType(final String d) { descriptor = d; }
	}
	
	protected MessageType m_msgType;
	protected ProtocolVersion m_protocolVersion;
	protected String m_timestamp;
	protected String m_error;
	protected JsonSerializer m_serializer;
	
	protected JsonMessage(final MessageType type) { this(type, ProtocolVersion.defaultProtocol); }
	protected JsonMessage(final MessageType type, final ProtocolVersion pv) { this(type, pv, null); }
	protected JsonMessage(final MessageType type, final ProtocolVersion pv, final String ts) {
		// A null type or version becomes Invalid, so later serialization never dereferences null.
		m_msgType = (type == null) ? MessageType.Invalid : type;
		m_protocolVersion = (pv == null) ? ProtocolVersion.Invalid : pv;
		setTimestamp(ts);
		m_error = null;
		m_serializer = new JsonSerializer();
		// This runs before the subclass constructor body, so overrides must only register
		// accessors and not read subclass state.
		initSerializerFields();
	}
	
	/**
	 * Parsing runs inside this super call, before subclass field initializers. A subclass field
	 * given an initializer would overwrite the parsed value.
	 */
	protected JsonMessage(final byte[] json) {
		m_serializer = new JsonSerializer();
		initSerializerFields();
		applyJson(json);
	}
	
	/**
	 * Retrieves the timestamp for when the message was created
	 * @return Message timestamp
	 */
	public String getTimestamp() { return m_timestamp; }
	
	/**
	 * Sets the timestamp for when the message was created
	 * @param ts New message timestamp; a current UTC timestamp is generated if null
	 */
	public void setTimestamp(final String ts) {
		// Null means "now", so a message_timestamp parsed as null is regenerated.
		m_timestamp = (ts == null) ? generateTimestamp() : ts;
	}
	
	/**
	 * Serializes the message into JSON bytes. In the case of an error, an empty JSON object is returned.
	 * @return Serialized JSON message
	 */
	public byte[] toJson() {
	    try {
	    	ByteArrayOutputStream jsonStream= new ByteArrayOutputStream();
		    JsonGenerator writer = jsonFactory.createGenerator(jsonStream, JsonEncoding.UTF8);
		    m_serializer.serialize(writer);
		    // The generator is closed before the bytes are read so that buffered output is
		    // flushed.
		    writer.close();
		    return jsonStream.toByteArray();
	    } catch (IOException e) {
	    	logger.error("Unable to serialize message into JSON - {}", e.getMessage());
	    	// On failure, "{}" is returned instead of throwing.
	    	return EMPTY_OBJECT;
	    }
	}
	
	/**
	 * Parses a JSON string and applies the values of the message
	 * @param json JSON representation of the message
	 * @throws IllegalArgumentException Unable to parse string
	 */
	public void applyJson(final byte[] json) {
		// Null input throws NullPointerException, not IllegalArgumentException.
		Objects.requireNonNull(json, "JSON cannot be null");
		try {
			// Clearing first keeps an error from an earlier parse off a reused message.
			m_error = null;
			boolean valid = m_serializer.deserialize(jsonMapper.readTree(json));
			// An invalid parse is tolerated when a non-empty error was parsed, leaving the caller
			// to check hasError().
			if(!valid && !hasError())
				throw new IOException("Invalid JSON");
		} catch (IOException e) {
			logger.error("Unable to parse JSON - {}", e.getMessage());
			// Jackson parse failures are IOExceptions, so malformed JSON also ends here as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid JSON", e);
		}
	}
	
	/**
	 * Indicates whether the object representation of the message contains invalid values
	 * @return <b>true</b> if this message has errors, <b>false</b> otherwise
	 */
	public boolean hasError() { return (m_error != null) && !m_error.isEmpty(); }
	
	/**
	 * Retrieves error associated with the object representation of the message
	 * @return Error. Null if this message doesn't have invalid values
	 */
	public String getError() { return m_error; }
	
	/**
	 * Sets the error associated with the object representation of the message
	 * @param err New error description
	 */
	public void setError(String err) { m_error = err; }
	
	public String toString() {
		// The output is the descriptor, a space, then the JSON, for example "heartbeat {...}".
		return m_msgType.descriptor + " " + new String(toJson());
	}
	
	/**
	 * Serializes this message into its payload representation without any extra header/descriptor information
	 * @return Binary representation of the message payload
	 */
	protected byte[] toPayload() { return toJson(); }
	
	protected void initSerializerFields() {
		// An unrecognized message_type becomes Invalid instead of failing the parse.
		m_serializer.addField("message_type", () -> m_msgType.descriptor, s -> m_msgType = MessageType.get(s)).required();
		m_serializer.addByteField("protocol_version", () -> m_protocolVersion.protocol, p -> m_protocolVersion = ProtocolVersion.get(p)).required();
		m_serializer.addField("message_timestamp", () -> getTimestamp(), t -> setTimestamp(t)).required();
	}
	
	/**
	 * The result is 15 characters: eight date digits, a literal T, then six time digits, in UTC
	 * with no zone suffix.
	 */
	private String generateTimestamp() {
		DateTimeFormatter formatter = DateTimeFormatter
		        .ofPattern("yyyyMMdd'T'HHmmss")
		        .withZone(ZoneOffset.UTC);
		return formatter.format(Instant.now());
	}
}
