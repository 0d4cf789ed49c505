package com.telsaren.bdf.toolkit.internal;

import java.util.Objects;

/**
 * Topic for a BDF request. Helper methods are provided to facilitate the
 * construction of topics.
 */

public class Topic {
	/**
	 * Delimiter for topic prefix fields.
	 */
	public static final char Delimiter = '|';

	/**
	 * Delimiter for components of the Product Code field.
	 */
	public static final char PrefixDelimiter = '.';
	
	private static final String EmptyField = "";

	private final int m_productCode;
	private final String m_prefixedProductCode;
	private final String m_securityType;
	private final String m_iso;
	private final String m_symbol;
	private final String m_topicString;

	/**
	 * Format the topic string to ensure a valid topic. This method will ensure
	 * that the topic string is uppercase and is terminated with the '|'
	 * delimiter. It can be used to fix partial topics.
	 * 
	 * @param topic
	 *            String to format
	 * @return Formatted topic
	 */
	public static String format(String topic) {
		Objects.requireNonNull(topic, "Topic cannot be null");
		topic = topic.trim().toUpperCase();
		// Blank input returns the empty string without a delimiter appended.
		if (topic.isEmpty())
			return Topic.EmptyField;
		// For example, " 100|eq " becomes "100|EQ|".
		if (topic.charAt(topic.length() - 1) != Topic.Delimiter)
			topic += Topic.Delimiter;
		return topic;
	}

	/**
	 * Constructor for topic. The securityType, isoCode, and symbol may be
	 * null. If securityType is null, then isoCode and symbol must also be
	 * null. If isoCode is null, then symbol must also be null.
	 * 
	 * @param productCode
	 *            Prefixed product code of the topic, e.g. BDF.202000.
	 * @param securityType
	 *            Security type of the topic
	 * @param isoCode
	 *            ISO currency code of the topic
	 * @param symbol
	 *            Ticker symbol of the topic
	 */
	public Topic(String productCode, String securityType, String isoCode,
			String symbol) {
		m_prefixedProductCode = productCode;
		m_productCode = getUnprefixedProductCode(productCode);
		m_securityType = securityType;
		m_iso = isoCode;
		m_symbol = symbol;

		// Exact capacity. For "BDF.100", "EQ", null, null: 7 + 1 + 2 + 1 = 11, the length of
		// "BDF.100|EQ|".
		int len = productCode.length()
				+ 1 // added after ProductCode
				+ (securityType == null ? 0 :
					securityType.length()
					+ 1 // added after SecurityType
					+ (isoCode == null ? 0 :
						isoCode.length()
						+ 1 // added after IsoCode
						+ (symbol == null ? 0 :
							symbol.length()
							+ 1 // added after Symbol
							)
						)
					);
		
		StringBuilder topicString = new StringBuilder(len)
				.append(productCode).append(Topic.Delimiter);

		if (securityType == null) {
			if ((isoCode != null) || (symbol != null))
				throw new IllegalArgumentException(
						"Invalid topic. If omitting SECURITY_TYPE in topic prefix, ISO_CODE and VENDOR_SYMBOL must also be omitted.");
		} else if (isoCode == null) {
			if (symbol != null)
				throw new IllegalArgumentException(
						"Invalid topic. If omitting ISO_CODE in topic prefix, VENDOR_SYMBOL must also be omitted.");
			topicString.append(securityType).append(Topic.Delimiter);
		} else {
			topicString.append(securityType).append(Topic.Delimiter)
					.append(isoCode).append(Topic.Delimiter);

			 if (symbol != null)
				 topicString.append(symbol).append(Topic.Delimiter);
		} 

		// Only the topic string is upper-cased; the stored fields keep the case they were given.
		m_topicString = topicString.toString().toUpperCase();
	}

	/**
	 * Constructor for topic. Parses the given topic string into its fields.
	 * 
	 * @param topic
	 *            Topic String delimited with the '|' field delimiter. To
	 *            construct a data topic: [BDF.]productCode|securityType|isoCode|Symbol|
	 *            To construct a prefix topic: [BDF.]productCode|securityType|isoCode|
	 *            or [BDF.]productCode|securityType|
	 *            or [BDF.]productCode|
	 */
	 public Topic(String topic) {
		 // Missing fields become "". The topic string keeps the input's case, and prefix forms
		 // keep the input exactly, so "100|EQ" and "100|EQ|" are not equal.
		 Objects.requireNonNull(topic, "Topic cannot be null");
		 if (topic.isEmpty())
			 throw new IllegalArgumentException("Topic cannot be empty");

		 int pos = 0;
		 int delim = 0;
		 int length = topic.length();

		 delim = topic.indexOf(Delimiter);
		 if (delim == 0)
			 throw new IllegalArgumentException(
					 "Invalid topic -- missing product code. Topic: " + topic);

		 if (delim < 0) { // no delimiter for prod code, whole is prod code
			 delim = length;
		 }

		 m_prefixedProductCode = topic.substring(pos, delim);

		 m_productCode = getUnprefixedProductCode(m_prefixedProductCode);

		 if (delim == length) { // incomplete topic
			 m_securityType = EmptyField;
			 m_iso = EmptyField;
			 m_symbol = EmptyField;

			 m_topicString = topic;
		 } else {
			 pos = delim + 1;

			 delim = topic.indexOf(Delimiter, pos);
			 if (delim == pos)
				 throw new IllegalArgumentException(
						 "Invalid topic -- missing security type. Topic: " + topic);

			 if (delim < 0) { // no delimiter for security type, whole is security
				 // type
				 delim = length;
			 }

			 m_securityType = topic.substring(pos, delim);
			 if (delim == length) { // incomplete topic, missing Iso and Symbol
				 m_iso = EmptyField;
				 m_symbol = EmptyField;

				 m_topicString = topic;
			 } else {
				 pos = delim + 1;

				 delim = topic.indexOf(Delimiter, pos);
				 if (delim == pos)
					 throw new IllegalArgumentException(
							 "Invalid topic -- missing ISO code. Topic: " + topic);

				 if (delim < 0) { // no delimiter for iso code, whole is iso code
					 delim = length;
				 }

				 m_iso = topic.substring(pos, delim);

				 if (delim == length) { // incomplete topic, missing Symbol
					 m_symbol = EmptyField;
					 m_topicString = topic;
				 } else {

					 pos = delim + 1;
					 // A delimiter right after the ISO code with nothing following means an empty
					 // symbol; the input is kept as is.
					 if (pos == length) {
						 m_symbol = EmptyField;
						 m_topicString = topic;
						 return;
					 }

					 delim = topic.indexOf(Delimiter, pos);
					 if (delim == pos)
						 throw new IllegalArgumentException(
								 "Invalid topic -- missing symbol. Topic: " + topic);
					 if (delim < 0) { // no delimiter for symbol, whole is symbol
						 delim = length;
					 }

					 m_symbol = topic.substring(pos, delim);

					 // Anything after the symbol is discarded and one delimiter is appended, so
					 // "100|EQ|USD|ABC|XYZ" and "100|EQ|USD|ABC" both become "100|EQ|USD|ABC|".
					 m_topicString = topic.substring(0, delim) + Delimiter;
				 }
			 }
		 }		
	 }

	/**
	 * Get the product code of this topic.
	 * 
	 * @return product code
	 */
	public String getProductCode() {
		return m_prefixedProductCode;
	}

	/**
	 * Get the unprefixed product code of this topic.
	 * 
	 * @return product code
	 */
	public int getUnprefixedProductCode() {
		return m_productCode;
	}
	
	/**
	 * Get the security type of this topic.
	 * 
	 * @return security type
	 */
	public String getSecurityType() {
		return m_securityType;
	}

	/**
	 * Get the ISO currency code of this topic.
	 * 
	 * @return ISO code
	 */
	public String getISO() {
		return m_iso;
	}

	/**
	 * Get the ticker symbol of this topic.
	 * 
	 * @return ticker symbol
	 */
	public String getSymbol() {
		return m_symbol;
	}

	/**
	 * Get the string representation of this topic.
	 */
	@Override
	public String toString() {
		return m_topicString;
	}

	
	@Override
	public boolean equals(Object o) {
		if (o == this )
			return true;

		if ((o == null) || !(o instanceof Topic) )
			return false;

		// Equality and hashCode both rest on toString, so case and a trailing delimiter affect
		// them.
		return this.toString().equals(o.toString());
	}
	
	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * The text after the first '.' must parse as an int. "BDF.202000" gives 202000, and "202000"
	 * parses whole; "A.B.1" fails because "B.1" is not an int.
	 */
	private int getUnprefixedProductCode(String productCode) {
		// Extract integer product code:
		int prefixIdx = productCode.indexOf(Topic.PrefixDelimiter);
		if (prefixIdx >= 0) {
			productCode = productCode.substring(prefixIdx + 1);
		}
		
		try {
			return Integer.parseInt(productCode);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Product code must contain an integer after the prefix. Product code: "+productCode);
		}
	}
}
