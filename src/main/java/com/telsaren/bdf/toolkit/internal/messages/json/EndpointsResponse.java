package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * Responds to {@link EndpointsRequest} with the Broadcast and Subscription Service endpoints
 */
public class EndpointsResponse extends JsonMessage {
	/**
	 * The broadcast host, recovery and snapshot endpoints are optional on the wire. Of the
	 * broadcast group only control is required.
	 */
	private String m_broadcastHost;
	private String m_broadcastControl;
	private String m_broadcastRecovery;
	private String m_broadcastSnapshot;
	
	private String m_otpHost;
	private String m_otpService;
	
	private String m_limaHost;
	private String m_limaService;
	
	/**
	 * Constructs a new Endpoints Response from its JSON representation
	 * @param json JSON representation of this message
	 */
	public EndpointsResponse(final byte[] json) {
		super(json);
		// A mismatched type does not throw. It only sets m_error, so callers must check
		// hasError().
		if(m_msgType != MessageType.EndpointsResponse)
			m_error = "Incorrect message type";
	}
	
	/**
	 * Constructs a new Endpoints Response from its values
	 * @param bcHost Broadcast host
	 * @param bcControl Broadcast control endpoint
	 * @param bcRecovery Broadcast recovery endpoint
	 * @param bcSnapshot Broadcast snapshot endpoint
	 * @param otpHost OTP Host
	 * @param otpService OTP Service Name
	 * @param limaHost Lima Host
	 * @param limaService Lima Service Name
	 */
	public EndpointsResponse(final String bcHost, final String bcControl, final String bcRecovery, final String bcSnapshot, final String otpHost, final String otpService, final String limaHost, final String limaService) {
		// All eight arguments are Strings, so swapped positions compile silently. The order here
		// is broadcast, then OTP, then Lima.
		super(MessageType.EndpointsResponse);
		m_broadcastHost = bcHost;
		m_broadcastControl = bcControl;
		m_broadcastRecovery = bcRecovery;
		m_broadcastSnapshot = bcSnapshot;
		m_otpHost = otpHost;
		m_otpService = otpService;
		m_limaHost = limaHost;
		m_limaService = limaService;
	}
	
	/**
	 * Retrieves the Broadcast host name
	 * @return Broadcast host name
	 */
	public String getBroadcastHost() { return m_broadcastHost; }
	
	/**
	 * Retrieves the Broadcast control endpoint
	 * @return Broadcast control endpoint
	 */
	public String getBroadcastControl() { return m_broadcastControl; }
	
	/**
	 * Retrieves the Broadcast recovery endpoint
	 * @return Broadcast recovery endpoint
	 */
	public String getBroadcastRecovery() { return m_broadcastRecovery; }
	
	/**
	 * Retrieves the Broadcast snapshot endpoint
	 * @return Broadcast snapshot endpoint
	 */
	public String getBroadcastSnapshot() { return m_broadcastSnapshot; }
	
	/**
	 * Retrieves the OTP Host name
	 * @return OTP Host
	 */
	public String getOTPHost() { return m_otpHost; }
	
	/**
	 * Retrieves the OTP service name
	 * @return OTP service name
	 */
	public String getOTPService() { return m_otpService; }
	
	/**
	 * Retrieves the Lima Host name
	 * @return Lima host name
	 */
	public String getLimaHost() { return m_limaHost; }
	
	/**
	 * Retrieves the Lima service name
	 * @return Lima service name
	 */
	public String getLimaService() { return m_limaService; }
	
	/**
	 * Sets the Broadcast host name
	 * @param host Broadcast host name
	 */
	public void setBroadcastHost(final String host) { m_broadcastHost = host; }
	
	/**
	 * Sets the Broadcast control endpoint
	 * @param control Broadcast control endpoint
	 */
	public void setBroadcastControl(final String control) { m_broadcastControl = control; }
	
	/**
	 * Sets the Broadcast recovery endpoint
	 * @param recovery Broadcast recovery endpoint
	 */
	public void setBroadcastRecovery(final String recovery) { m_broadcastRecovery = recovery; }
	
	/**
	 * Sets the Broadcast snapshot endpoint
	 * @param snapshot Broadcast snapshot endpoint
	 */
	public void setBroadcastSnapshot(final String snapshot) { m_broadcastSnapshot = snapshot; }
	
	/**
	 * Sets the OTP host name
	 * @param host OTP host name
	 */
	public void setOTPHost(final String host) { m_otpHost = host; }
	
	/**
	 * Sets the OTP service name
	 * @param service OTP service name
	 */
	public void setOTPService(final String service) { m_otpService = service; }
	
	/**
	 * Sets the Lima host name
	 * @param host Lima host name
	 */
	public void setLimaHost(final String host) { m_limaHost = host; }
	
	/**
	 * Sets the Lima service name
	 * @param service Lima service name
	 */
	public void setLimaService(final String service) { m_limaService = service; }

	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		
		// These five fields are required. The parse is reported invalid if deserialize rejects a
		// message missing any of them.
		m_serializer.addField("otp_auth_host", () -> getOTPHost(), h -> setOTPHost(h)).required();
		m_serializer.addField("otp_auth_service", () -> getOTPService(), s -> setOTPService(s)).required();
		m_serializer.addField("lima_auth_host", () -> getLimaHost(), h -> setLimaHost(h)).required();
		m_serializer.addField("lima_auth_service", () -> getLimaService(), s -> setLimaService(s)).required();
		m_serializer.addField("broadcast_control", () -> getBroadcastControl(), c -> setBroadcastControl(c)).required();
		
		// These three broadcast fields are optional and can stay null after parsing. Callers must
		// handle null.
		m_serializer.addField("broadcast_host", () -> getBroadcastHost(), h -> setBroadcastHost(h));
		m_serializer.addField("broadcast_recovery", () -> getBroadcastRecovery(), r -> setBroadcastRecovery(r));
		m_serializer.addField("broadcast_snapshot", () -> getBroadcastSnapshot(), s -> setBroadcastSnapshot(s));
	}
}
