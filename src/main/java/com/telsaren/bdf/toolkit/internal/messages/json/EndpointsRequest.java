package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Requests the broadcast and subscription service endpoints
 */
public class EndpointsRequest extends JsonMessage {
	private boolean m_inhouse;
	
	/**
	 * Constructs a new Endpoints Request from its JSON representation
	 * @param json JSON representation of this message
	 */
	public EndpointsRequest(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error, so callers must check
		// hasError().
		if(m_msgType != MessageType.EndpointsRequest)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Constructs a new Endpoints Request with given inhouse flag
	 * @param inhouse Flag indicating whether to request inhouse endpoints
	 */
	public EndpointsRequest(boolean inhouse) {
		super(MessageType.EndpointsRequest);
		m_inhouse = inhouse;
	}
	
	/**
	 * Retrieves the inhouse flag
	 * @return Inhouse flag
	 */
	public boolean isInHouse() { return m_inhouse; }
	
	/**
	 * Sets the inhouse flag
	 * @param inhouse Inhouse flag
	 */
	public void setInHouse(boolean inhouse) { m_inhouse = inhouse; }
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The flag is not required and starts false.
		m_serializer.addField("inhouse_request", () -> isInHouse(), b -> setInHouse(b));
	}
}
