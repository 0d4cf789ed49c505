package com.telsaren.bdf.toolkit;

/**
 * A topic used in market data requests, in the format <product code>|<security
 * type>|<currency code>|<symbol>|.
 *
 */
public class Topic {

    /**
     * Internal Topic object.
     */
    private final com.telsaren.bdf.toolkit.internal.Topic m_topic;

    /**
     * Creates a topic used in market data requests from its string form, in the
     * format <product code>|<security type>|<currency code>|<symbol>|[delay type].
     * The string is formatted before the topic is created.
     *
     * @param topic FactSet topic
     */
    public Topic(String topic) {
        // The raw string is passed through format first. The component and protected constructors
        // do no formatting.
        String formatted = com.telsaren.bdf.toolkit.internal.Topic.format(topic);
        m_topic = new com.telsaren.bdf.toolkit.internal.Topic(formatted);
    }

    /**
     * Creates a topic used in market data requests from its components, in the
     * format <product code>|<security type>|<currency code>|<symbol>|.
     *
     * @param productCode  Product code
     * @param securityType Security type
     * @param isoCode      ISO code
     * @param symbol       Symbol
     */
    public Topic(String productCode, String securityType, String isoCode, String symbol) {
        m_topic = new com.telsaren.bdf.toolkit.internal.Topic(productCode, securityType, isoCode, symbol);
    }

    /**
     * Wraps an existing internal topic as-is, with no formatting or copying.
     */
    protected Topic(com.telsaren.bdf.toolkit.internal.Topic topic) {
        m_topic = topic;
    }

    /**
     * Returns the product code of the topic.
     *
     * @return Product code
     */
    public String getProductCode() {
        return m_topic.getProductCode();
    }

    /**
     * Returns the security type of the topic.
     *
     * @return Security type
     */
    public String getSecurityType() {
        return m_topic.getSecurityType();
    }

    /**
     * Returns the currency code of the topic.
     *
     * @return Currency code
     */
    public String getISO() {
        return m_topic.getISO();
    }

    /**
     * Returns the symbol of the topic.
     *
     * @return Symbol
     */
    public String getSymbol() {
        return m_topic.getSymbol();
    }

    /**
     * Returns the string representation of the topic.
     *
     * @return String representation of the topic
     */
    @Override
    public String toString() {
        return m_topic.toString();
    }

    /**
     * Checks the equality of the topic with another object. The other object must
     * be a Topic whose internal topic is equal to this one.
     *
     * @param o Object for comparison
     * @return Equality status
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // instanceof also accepts subclasses of Topic.
        if ((o == null) || !(o instanceof Topic)) {
            return false;
        }

        // Equality is decided entirely by the internal topic.
        return m_topic.equals(((Topic) o).m_topic);
    }

    /**
     * Hash code for the topic, equal to the hash code of the internal topic.
     */
    @Override
    public int hashCode() {
        // Delegates to the internal topic, matching equals, so a Topic can be used as a hash key.
        return m_topic.hashCode();
    }

    protected com.telsaren.bdf.toolkit.internal.Topic getTopic() {
        return m_topic;
    }
}
