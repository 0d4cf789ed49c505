package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Provides the result of the attempted public key exchange
 */
public class KeyExchangeResult extends JsonMessage {
	/**
	 * Constructs a new Key Exchange Result from its JSON representation
	 * @param json JSON representation of the message
	 */
	public KeyExchangeResult(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error.
		if(m_msgType != MessageType.KeyExchangeResult)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Creates a new empty Key Exchange Result message
	 */
	public KeyExchangeResult() {
		// An empty error means success, because hasError() treats an empty string as no error.
		this("");
	}
	
	/**
	 * Creates a new Key Exchange Result message with the given error
	 * @param err Error of the exchange, or empty if exchange successful
	 */
	public KeyExchangeResult(final String err) {
		super(MessageType.KeyExchangeResult);
		// This is set after the base constructor, which clears m_error to null.
		m_error = err;
	}
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The error field is optional. When present and non-empty, it marks a failed exchange.
		m_serializer.addField("error", () -> getError(), e -> setError(e));
	}
}
