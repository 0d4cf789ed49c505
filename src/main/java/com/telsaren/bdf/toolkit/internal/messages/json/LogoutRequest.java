/*
 * Logout request carrying only the shared message type, protocol version and timestamp fields.
 */
package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Represents the logout request
 */
public class LogoutRequest extends JsonMessage {
	public LogoutRequest(final byte[] json) {
		super(json);
		// A mismatched type only records an error, so callers must check hasError().
		if(m_msgType != MessageType.LogoutRequest)
			m_error = "Incorrect message type";
	}
	
	public LogoutRequest() {
		super(MessageType.LogoutRequest);
	}
}
