package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Represents the login request
 */
public class LoginRequest extends JsonMessage {
	/**
	 * Constructs a new Login Request from its JSON representation
	 * @param json JSON representation of the message
	 */
	public LoginRequest(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error.
		if(m_msgType != MessageType.LoginRequest)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Create a new Login Request message
	 */
	public LoginRequest() {
		// The body holds only the base header fields.
		super(MessageType.LoginRequest);
	}
}
