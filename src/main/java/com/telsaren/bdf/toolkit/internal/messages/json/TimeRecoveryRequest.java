package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * TimeRecoveryRequest
 * <p>
 * TimeRecoveryRequest class that represents a JSON time recovery request
 * sent to the UPA Server.
 * 
 */
public class TimeRecoveryRequest extends JsonMessage {
    private String m_topic;
    private String m_dataMode;
    /**
     * Both epochs are kept as strings and serialized verbatim. Nothing here parses them or checks
     * that the start comes before the end.
     */
    private String m_startEpoch;
    private String m_endEpoch;

    /**
     * This method is used to create a time recovery request from a byte[]
     * containing a serialized request.
     * 
     * @param json byte[] containing byte[] representation of the JSON.
     */
    public TimeRecoveryRequest(byte[] json) {
        super(json);

        // A mismatched type is recorded in m_error instead of thrown, so callers must check the
        // error before using the fields.
        if (m_msgType != MessageType.TimeRecoveryRequest) {
            m_error = "Incorrect message type";
        }
    }

    /**
     * TimeRecoveryRequest constructor.
     * 
     * @param topic The topic for this request.
     * @param startEpoch The requested start epoch.
     * @param endEpoch The requested end epoch.
     * @param dataMode The desired data mode.
     */
    public TimeRecoveryRequest(String topic, String startEpoch, String endEpoch, String dataMode) {
        // The parameter order is topic, start, end, data mode, which differs from the field order.
        // All four are strings, so swapped arguments still compile.
        super(MessageType.TimeRecoveryRequest);
        m_topic = topic;
        m_dataMode = dataMode;
        m_startEpoch = startEpoch;
        m_endEpoch = endEpoch;
    }
    
    /**
     * TimeRecoveryRequest topic getter.
     * 
     * @return The topic for this time recovery request.
     */
    public String getTopic() {
        return m_topic;
    }

    /**
     * TimeRecoveryRequest data mode getter.
     * 
     * @return The data mode for this time recovery request.
     */
    public String getDataMode() {
        return m_dataMode;
    }
    
    /**
     * TimeRecoveryRequest start epoch getter.
     * 
     * @return The requested start epoch.
     */
    public String getStartEpoch() {
        return m_startEpoch;
    }
    
    /**
     * TimeRecoveryRequest end epoch getter.
     * 
     * @return The requested end epoch.
     */
    public String getEndEpoch() {
        return m_endEpoch;
    }
    
    /**
     * TimeRecoveryRequest topic setter.
     * 
     * @param topic The topic for this time recovery request.
     */
    public void setTopic(String topic) {
        m_topic = topic;
    }

    /**
     * TimeRecoveryRequest data mode setter.
     * 
     * @param dataMode The data mode for this time recovery request.
     */
    public void setDataMode(String dataMode) {
        m_dataMode = dataMode;
    }
    
    /**
     * TimeRecoveryRequest start epoch setter.
     * 
     * @param startEpoch The requested start epoch.
     */
    public void setStartEpoch(String startEpoch) {
        m_startEpoch = startEpoch;
    }
    
    /**
     * TimeRecoveryRequest end epoch setter.
     * 
     * @param endEpoch The requested end epoch.
     */
    public void setEndEpoch(String endEpoch) {
        m_endEpoch = endEpoch;
    }

    // initialize fields for serializer
    @Override
    protected void initSerializerFields() {
        super.initSerializerFields();
        m_serializer.addField("topic", this::getTopic, this::setTopic);
        m_serializer.addField("data_mode", this::getDataMode, this::setDataMode);
        // The JSON keys are start_epoch and end_epoch. Renaming them changes what the UPA Server
        // receives.
        m_serializer.addField("start_epoch", this::getStartEpoch, this::setStartEpoch);
        m_serializer.addField("end_epoch", this::getEndEpoch, this::setEndEpoch);
    }
}
