package com.telsaren.bdf.toolkit.internal.messages.json;

import com.telsaren.bdf.util.BinaryConverter;
import com.telsaren.bdf.util.EncryptionHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents an {@link JsonMessage} whose payload has been encrypted
 */
public class EncryptedMessage extends JsonMessage {
	private static final Logger logger = LogManager.getLogger(EncryptedMessage.class);
	
	private byte[] m_iv;
	private byte[] m_payload;
	private EncryptionHandler m_cryptor;
	
	/**
	 * Constructs new {@link EncryptedMessage} from its JSON representation
	 * @param cryptor Encryption handler
	 * @param json JSON representation
	 */
	public EncryptedMessage(final EncryptionHandler cryptor, final byte[] json) {
		// There is no message-type check here. The cryptor is assigned after parsing, which
		// touches only the iv and payload fields.
		super(json);
		m_cryptor = cryptor;
	}
	
	/**
	 * Constructs new {@link EncryptedMessage} by a given {@link JsonMessage}
	 * @param cryptor Encryption handler
	 * @param msg Message whose payload is encrypted
	 */
	public EncryptedMessage(final EncryptionHandler cryptor, final JsonMessage msg) {
		// Each message gets a fresh initialization vector from the handler.
		this(cryptor, msg, cryptor.generateIV());
	}
	
	/**
	 * Constructs new {@link EncryptedMessage} by a given {@link JsonMessage} and initialization vector
	 * @param cryptor Encryption handler
	 * @param msg Message whose payload is encrypted
	 * @param iv Initialization vector
	 */
	public EncryptedMessage(final EncryptionHandler cryptor, final JsonMessage msg, final byte[] iv) {
		// The envelope copies the inner message's type, protocol version and timestamp, so its
		// header matches the wrapped message.
		super(msg.m_msgType, msg.m_protocolVersion, msg.m_timestamp);
		
		m_cryptor = cryptor;
		m_iv = iv;
		// This encrypts toPayload(): full JSON for most messages, but the raw token for
		// AuthenticationRequest.
		m_payload = m_cryptor.encrypt(msg.toPayload(), iv);
		// If encrypt returns null, the failure is logged and an empty payload is kept, so the
		// payload is never null after this constructor.
		if(m_payload == null) {
			logger.error("Unable to encrypt payload for JSON message {}", msg);
			m_payload = "".getBytes();
		}
	}
	
	/**
	 * Retrieves the initialization vector
	 * @return Initialization vector
	 */
	public byte[] getIV() { return m_iv; }
	
	/**
	 * Retrieves the message payload in encrypted form
	 * @return Encrypted payload
	 */
	public byte[] getPayload() { return m_payload; }
	
	/**
	 * Sets the initialization vector
	 * @param iv New initialization vector
	 */
	public void setIV(byte[] iv) { m_iv = iv; }
	
	/**
	 * Sets the encrypted payload
	 * @param payload New encrypted message payload
	 */
	public void setPayload(byte[] payload) { m_payload = payload; }
	
	/**
	 * Retrieves the message payload in decrypted form
	 * @return Decrypted message payload, or null if payload or initialization vector is missing
	 * @see #getPayload()
	 */
	public byte[] getDecryptedPayload() {
		// Both the IV and the payload must be present before the handler is asked to decrypt;
		// otherwise this returns null.
		if((m_payload != null) && (m_iv != null))
			return m_cryptor.decrypt(m_payload, m_iv);
		return null;
	}
	
	@Override
	protected void initSerializerFields() {
		super.initSerializerFields();
		// The binary IV and payload travel as hex strings and are converted in both directions.
		m_serializer.addField("iv", () -> BinaryConverter.toHex(m_iv), hex -> m_iv = BinaryConverter.fromHex(hex));
		m_serializer.addField("payload", () -> BinaryConverter.toHex(m_payload), hex -> m_payload = BinaryConverter.fromHex(hex));
	}
}
