package com.telsaren.bdf.toolkit.internal.messages.json;

/**
 * PublicKeyMessage
 * <p>
 * PublicKeyMessage class that represents a UPA server public key message.
 * 
 */
public class PublicKeyMessage extends JsonMessage {
    private String m_key;

    /**
     * This method is used to create a public key message from a byte[] containing a serialized public key message.
     * 
     * @param json
     *            byte[] containing byte[] representation of the JSON.
     */
    public PublicKeyMessage(byte[] json) {
        // The parent parses the JSON. A wrong message type is recorded in m_error rather than
        // thrown, so callers must check the error after construction.
        super(json);

        if (m_msgType != MessageType.PublicKeyMessage) {
            m_error = "Incorrect message type";
        }
    }

    /**
     * PublicKeyMessage constructor.
     * 
     * @param key
     *            The UPA server's public key.
     */
    public PublicKeyMessage(String key) {
        this(key, "");
    }

    /**
     * PublicKeyMessage constructor.
     * 
     * @param key
     *            The UPA server's public key.
     * @param err
     *            Error from previous processing.
     */
    public PublicKeyMessage(String key, String err) {
        super(MessageType.PublicKeyMessage);
        m_key = key;
        m_error = err;
    }

    /**
     * PublicKeyMessage getter.
     * 
     * @return UPA server's public key.
     */
    public String getKey() {
        return m_key;
    }

    /**
     * PublicKeyMessage setter
     * 
     * @param key
     *            The UPA server's public key.
     */
    public void setKey(String key) {
        m_key = key;
    }

    @Override
    protected void initSerializerFields() {
        super.initSerializerFields();
        // These keys are the wire names. public_key is marked required and error is not. The super
        // call registers the base class fields before these.
        m_serializer.addField("public_key", this::getKey, this::setKey).required();
        m_serializer.addField("error", this::getError, this::setError);
    }
}
