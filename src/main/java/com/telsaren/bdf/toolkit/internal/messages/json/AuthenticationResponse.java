package com.telsaren.bdf.toolkit.internal.messages.json;

import java.util.UUID;

/**
 * Authentication response message containing the ID this connection will use to service requests and an
 * indication of when it expires
 */
public class AuthenticationResponse extends JsonMessage {
	private UUID m_connectionId;
	private String m_expiration;
	
	/**
	 * Constructs a new Authentication Response from its JSON representation
	 * @param json JSON representation of the message
	 */
	public AuthenticationResponse(final byte[] json) {
		super(json);
		// This replaces any text that the optional error field stored during parsing.
		if(m_msgType != MessageType.AuthenticationResponse)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Constructs a new Authentication Response from the values contained within
	 * @param connectionId Connection ID this connection will use to service requests
	 * @param expiration Expiration time of this connection
	 */
	public AuthenticationResponse(final UUID connectionId, final String expiration) {
		super(MessageType.AuthenticationResponse);
		m_connectionId = connectionId;
		m_expiration = expiration;
	}

	/**
	 * Retrieves the connection ID this connection will use to service requests
	 * @return Connection ID
	 */
	public UUID getConnectionId() { return m_connectionId; }
	
	/**
	 * Sets the connection ID this connection will use to service requests
	 * @param id New connection ID
	 */
	public void setConnectionId(UUID id) { m_connectionId = id; }
	
	/**
	 * Retrieves the expiration time of this connection
	 * @return Expiration time
	 */
	public String getExpiration() { return m_expiration; }
	
	/**
	 * Sets the expiration time of this connection
	 * @param expiration New expiration time
	 */
	public void setExpiration(String expiration) { m_expiration = expiration; }
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The connection ID and expiry are required. Only error is optional.
		m_serializer.addField("connection_id", () -> getConnectionId(), uuid -> setConnectionId(uuid)).required();
		m_serializer.addField("expire_time", () -> getExpiration(), e -> setExpiration(e)).required();
		// This writes the shared m_error. Once it holds non-empty text, applyJson does not throw
		// even if deserialize reports the message invalid.
		m_serializer.addField("error", () -> getError(), e -> setError(e));
	}
}
