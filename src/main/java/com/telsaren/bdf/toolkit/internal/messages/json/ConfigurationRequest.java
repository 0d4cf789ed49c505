package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Requests the value of a given configuration field
 */
public class ConfigurationRequest extends JsonMessage {
	private String m_key;
	
	/**
	 * Constructs a new Configuration Request from its JSON representation
	 * @param json JSON representation of this message
	 */
	public ConfigurationRequest(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error, so callers must check
		// hasError().
		if(m_msgType != MessageType.ConfigurationRequest)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Consructs a new Configuration Request with the given config key
	 * @param key Key whose value is requested
	 */
	public ConfigurationRequest(final String key) {
		super(MessageType.ConfigurationRequest);
		m_key = key;
	}
	
	/**
	 * Retrieves the key whose value is requested
	 * @return Configuration key
	 */
	public String getKey() { return m_key; }
	
	/**
	 * Sets the requested configuration key
	 * @param key Configuration key
	 */
	public void setKey(String key) { m_key = key; }
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The key is not required, so it can stay null after parsing.
		m_serializer.addField("key", () -> getKey(), k -> setKey(k));
	}
}
