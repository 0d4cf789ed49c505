package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * SnapshotRequest
 * <p>
 * SnapshotRequest class that represents a JSON snapshot request sent to the UPA Server.
 * 
 */
public class SnapshotRequest extends JsonMessage {
    private String m_topic;
    private String m_dataMode;

    /**
     * This method is used to create a snapshot request from a byte[] containing a serialized request.
     * 
     * @param json
     *            byte[] containing byte[] representation of the JSON.
     */
    public SnapshotRequest(byte[] json) {
        super(json);

        // A mismatched type does not stop construction. The object is still built, and only
        // m_error marks it as the wrong kind of message.
        if (m_msgType != MessageType.SnapshotRequest) {
            m_error = "Incorrect message type";
        }
    }

    /**
     * SnapshotRequest constructor.
     * 
     * @param topic The topic for this snapshot request.
     * @param dataMode The data mode for this snapshot request.
     */
    public SnapshotRequest(String topic, String dataMode) {
        super(MessageType.SnapshotRequest);
        m_topic = topic;
        m_dataMode = dataMode;
    }
    
    /**
     * Snapshot request topic getter.
     * 
     * @return The topic for this snapshot request.
     */
    public String getTopic() {
        return m_topic;
    }

    /**
     * Snapshot request data mode getter.
     * 
     * @return The data mode for this snapshot request.
     */
    public String getDataMode() {
        return m_dataMode;
    }
    
    /**
     * Snapshot request topic setter.
     * 
     * @param topic The topic for this snapshot request.
     */
    public void setTopic(String topic) {
        m_topic = topic;
    }

    /**
     * Snapshot request data mode setter.
     * 
     * @param dataMode The data mode for this snapshot request.
     */
    public void setDataMode(String dataMode) {
        m_dataMode = dataMode;
    }
    
    // initialize fields for serializer
    @Override
    protected void initSerializerFields() {
        super.initSerializerFields();
        // "topic" and "data_mode" are the JSON keys the UPA Server sees. Renaming either one
        // changes the wire format.
        m_serializer.addField("topic", this::getTopic, this::setTopic);
        m_serializer.addField("data_mode", this::getDataMode, this::setDataMode);
    }
}
