package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Heartbeat message
 */
public class Heartbeat extends JsonMessage {
	/**
	 * Constructs new {@link Heartbeat} from its JSON representation
	 * @param json JSON representation of a heartbeat message
	 */
	public Heartbeat(final byte[] json) {
		super(json);
		// A mismatched type does not throw. Heartbeat has only the base header fields.
		if(m_msgType != MessageType.Heartbeat)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Creates new {@link Heartbeat} message
	 */
	public Heartbeat() {
		// The body holds only message_type, protocol_version and message_timestamp.
		super(MessageType.Heartbeat);
	}
}
