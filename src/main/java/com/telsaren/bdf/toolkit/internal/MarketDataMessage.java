package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.messages.zmq.StreamingMessage;
import com.telsaren.message_lib.md.FieldMap;
import com.telsaren.message_lib.md.MDMessage;

import java.util.concurrent.TimeUnit;

/**
 * Container class for BDF messages. Extracts information from 
 * the generic streaming message for optimized representation.
 * 
 * Two timestamps are maintained on this internal object. One
 * timestamp represents when the message was initially received.
 * Another timestamp represents when the message was sent from
 * the back end.
 */
class MarketDataMessage
{
	/**
	 * MDMessage field IDs
	 */
	private static final short 
		ProductFieldId  = FieldMap.getId("PRODUCT"),
		SecurityFieldId = FieldMap.getId("SECURITY_TYPE"),
		SymbolFieldId   = FieldMap.getId("VENDOR_SYMBOL"),
		ISOFieldId  = FieldMap.getId("ISO_CODE"),
		GenesisFieldId = FieldMap.getId("MSG_GENESIS");
		
	/**
	 * The topic without prefix information
	 */
	private final Topic m_topic;
	
	/**
	 * Underlying MDMessage object
	 */
	private final MDMessage m_message;
	
	/**
	 * Timestamp on MDM object (nanoseconds)
	 */
	private final long m_msgGenesisNs;
	
	/**
	 * The time the message was initially received by the toolkit
	 */
	private final long m_toolkitGenesisMs;

	/**
	 * Constructs a new message accessor object
	 * @param streamingMsg Initial streaming message msg
	 * @param toolkitGenesisMs Toolkit message genesis
	 */
	public MarketDataMessage(StreamingMessage streamingMsg, long toolkitGenesisMs)
	{
		// The raw topic string is wrapped in a Topic. The stream's nanosecond timestamp becomes
		// the message genesis.
		this(new Topic(streamingMsg.getTopic()), streamingMsg.getMessage(),
				streamingMsg.getTimestampNs(), toolkitGenesisMs);	
	}
	
	/**
	 * Constructs a new message accessor object
	 * @param topic The topic
	 * @param msg The MDMessage
	 * @param msgGenesisNs Message genesis time (in nanos)
	 * @param toolkitGenesisMs Toolkit message genesis
	 */
	public MarketDataMessage(Topic topic, MDMessage msg, long msgGenesisNs,
			long toolkitGenesisMs)
	{
		// Fields are assigned before applyTopicFields, which reads m_topic and m_message.
		m_topic = topic;
		m_message = msg;
		m_msgGenesisNs = msgGenesisNs;
		m_toolkitGenesisMs = toolkitGenesisMs;
		
		// Mutates the passed MDMessage in place, overwriting any product, security type, symbol
		// and ISO values it already held.
		applyTopicFields();
	}
	
	/**
	 * Gets the topic on the message
	 * @return The topic
	 */
	public Topic getTopic()
	{
		return m_topic;
	}
	
	/**
	 * Returns the underlying MDMessage object
	 * @return The MDM object
	 */
	public MDMessage getMessage()
	{
		return m_message;
	}
	
	/**
	 * Returns the message genesis timestamp in ms
	 * @return Message genesis in ms
	 */
	public long getMessageGenesis()
	{
		// Truncates toward zero, for example 2_999_999 ns gives 2 ms.
		return TimeUnit.NANOSECONDS.toMillis(m_msgGenesisNs);
	}
	
	/**
	 * Returns the toolkit genesis timestamp in ms
	 * @return Toolkit genesis timestamp in ms
	 */
	public long getToolkitGenesis()
	{
		return m_toolkitGenesisMs;
	}
	
	/**
	 * Overrides the nano timestamp on the underlying message
	 * with the nano timestamp value on this generic message. This
	 * should be used when the message timestamp is stale/invalid
	 * for some reason
	 */
	public void overrideMessageGenesis()
	{
		// Writes the raw nanosecond value, not milliseconds, into MSG_GENESIS.
		m_message.updateInt64(GenesisFieldId, m_msgGenesisNs);
	}
	
	/**
	 * Applies topic fields to this message
	 */
	private void applyTopicFields()
	{
		// Field ids are resolved once, when the class loads. Values come from the unprefixed
		// topic.
		m_message.updateInt(ProductFieldId, m_topic.getUnprefixedProductCode());
		m_message.updateString(SecurityFieldId, m_topic.getSecurityType());
		m_message.updateString(SymbolFieldId, m_topic.getSymbol());
		m_message.updateString(ISOFieldId, m_topic.getISO());	
	}
}
