package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Authentication Request message
 */
public class AuthenticationRequest extends JsonMessage {
	private String m_token;
	
	/**
	 * Constructs a new Authentication Request message from its JSON representation
	 * @param json JSON representation of AuthenticationRequest
	 */
	public AuthenticationRequest(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error, so callers must check
		// hasError().
		if(m_msgType != MessageType.AuthenticationRequest)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Constructs a new Authentication Request message from an authentication token
	 * @param token Authentication token
	 */
	public AuthenticationRequest(final String token) {
		super(MessageType.AuthenticationRequest);
		m_token = token;
	}
	
	/**
	 * Retrieves Authentication token
	 * @return Authentication token
	 */
	public String getToken() { return m_token; }
	
	/**
	 * Sets Authentication token
	 * @param token Authentication token
	 */
	public void setToken(final String token) { m_token = token; }
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The token is not required, so it can stay null after parsing.
		m_serializer.addField("token", () -> getToken(), t -> setToken(t));
	}
	
	/**
	 * The payload is the raw token in the platform default charset, not JSON. A null token throws
	 * NullPointerException.
	 */
	@Override
	protected byte[] toPayload() { return m_token.getBytes(); }
}
