package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * SubscribeRequest
 * <p>
 * SubscribeRequest class that represents a JSON subscribe request sent to the UPA Server.
 * 
 */
public class SubscribeRequest extends JsonMessage {
    private String m_topic;
    private boolean m_snapshotRequired;
    private String m_dataMode;

    /**
     * This method is used to create a subscribe request from a byte[] containing a serialized request.
     * 
     * @param json
     *            byte[] containing byte[] representation of the JSON.
     */
    public SubscribeRequest(byte[] json) {
        super(json);

        // A mismatched type is reported through m_error rather than an exception, so the caller
        // decides whether to discard the request.
        if (m_msgType != MessageType.SubscribeRequest) {
            m_error = "Incorrect message type";
        }
    }

    /**
     * SubscribeRequest constructor.
     * 
     * @param topic The topic to be subscribed
     * @param snapshotRequired Defines if the service requires a snapshot.
     * @param dataMode The data mode for this subscribe request.
     */
    public SubscribeRequest(String topic, boolean snapshotRequired, String dataMode) {
        super(MessageType.SubscribeRequest);
        m_topic = topic;
        m_snapshotRequired = snapshotRequired;
        m_dataMode = dataMode;
    }
    
    /**
     * Subscribe request topic getter.
     * 
     * @return The topic to be subscribed.
     */
    public String getTopic() {
        return m_topic;
    }

    /**
     * Subscribe request snapshot required getter.
     * 
     * @return Defines if the service requires a snapshot.
     */
    public boolean isSnapshotRequired() {
        return m_snapshotRequired;
    }

    /**
     * Subscribe request data mode getter.
     * 
     * @return The data mode for this subscribe request.
     */
    public String getDataMode() {
        return m_dataMode;
    }
    
    /**
     * Subscribe request topic setter.
     * 
     * @param topic The topic for this subscribe request.
     */
    public void setTopic(String topic) {
        m_topic = topic;
    }

    /**
     * Subscribe request snapshot required setter.
     * 
     * @param snapshotRequired Defines if the service requires a snapshot.
     */
    public void setSnapshotRequired(boolean snapshotRequired) {
        m_snapshotRequired = snapshotRequired;
    }
    
    /**
     * Subscribe request snapshot required setter.
     * 
     * @param snapshotRequired "Y" or "N" indicating if the service requires a snapshot.
     */
    public void setSnapshotRequired(String snapshotRequired) {
        // Only the exact string "Y" gives true. "y", "N", "" or any other value gives false, and a
        // null argument throws NullPointerException.
        m_snapshotRequired = snapshotRequired.equals("Y");
    }

    /**
     * Subscribe request data mode setter.
     * 
     * @param dataMode The data mode for this subscribe request.
     */
    public void setDataMode(String dataMode) {
        m_dataMode = dataMode;
    }
    
    // initialize fields for serializer
    @Override
    protected void initSerializerFields() {
        super.initSerializerFields();
        m_serializer.addField("topic", this::getTopic, this::setTopic);
        // The flag travels as the string "Y" or "N", not as a JSON boolean. The String getter makes
        // this the String field, so the String overload of setSnapshotRequired reads the value back
        // through the same "Y" rule.
        m_serializer.addField("snapshot_required", () -> isSnapshotRequired() ? "Y" : "N",
            this::setSnapshotRequired);
        m_serializer.addField("data_mode", this::getDataMode, this::setDataMode);
    }
}
