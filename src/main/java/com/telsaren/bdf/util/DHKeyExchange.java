package com.telsaren.bdf.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;

/** Class used to generate a shared secret value
 *  using Elliptic Curve Diffie Hellman algorithm
 */

public class DHKeyExchange
{
    /**
     * Registers Bouncy Castle once per class load so the "BC" lookups below resolve. Adding a
     * provider that is already installed does nothing.
     */
    static
    {
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final Logger logger = LogManager.getLogger(DHKeyExchange.class);

    /**
     * Curve name, e.g. "secp256r1". The peer key is decoded on this same named curve, so both
     * sides must use the same one.
     */
    private final String m_paramSpec;
    private final KeyPair m_keys;
    private ECPublicKey m_peerKey;

    // Constructor generates local keypair based on provided parameter spec
    public DHKeyExchange(String ecGenParamSpec)
    {
        m_paramSpec = ecGenParamSpec;
        // Null on failure, and getPublicHex and deriveSecret then return null.
        m_keys = generateKeyPair(ecGenParamSpec);
        m_peerKey = null;
    }

    // Derive peer public key from its public hex represenation
    public void setPeerKey(String hexKey)
    {
        // A key that cannot be decoded stores null, which also discards any earlier peer key.
        m_peerKey = hexToKey(hexKey, m_paramSpec);
    }


    // Get our local public key as a hex string
    public String getPublicHex()
    {
        if (m_keys == null)
            return null;

        return keyToHex((ECPublicKey)m_keys.getPublic());
    }

    // Derive shared secret from our private and peers public key. NULL if no peer key or invalid local key
    public byte[] deriveSecret()
    {
        if (m_keys == null || m_peerKey == null)
            return null;

        return deriveSecret(m_keys.getPrivate(), m_peerKey);
    }

    // Attempt to generate Elliptic Curven parameters from a given ECGenParameterSpec and return the key pair
    private static KeyPair generateKeyPair(String ecGenParameterSpec)
    {
        KeyPairGenerator gen;
        try
        {
            // The "BC" provider makes the public key a Bouncy Castle ECPublicKey, which
            // getPublicHex casts to.
            gen = KeyPairGenerator.getInstance("EC", "BC");
            gen.initialize(new ECGenParameterSpec(ecGenParameterSpec), new SecureRandom());
        }
        catch(NoSuchAlgorithmException|InvalidAlgorithmParameterException|NoSuchProviderException e)
        {
            logger.debug("Failed to generate key pair - {}", e.getMessage());
            return null;
        }

        return gen.generateKeyPair();
    }

    // Generate a hex representation of the given public key. null and preconditions not checked
    private static String keyToHex(ECPublicKey key)
    {
        // Uncompressed point: a 0x04 prefix, then X, then Y. On a 256-bit curve that is 1 + 32 +
        // 32 = 65 bytes, or 130 hex characters.
        return BinaryConverter.toHex(key.getQ().getEncoded(false));
    }

    // Generate a elliptic curve public key from a hex string and an equivalent ECGenParameterSpec used on the remote host
    private static ECPublicKey hexToKey(String hexKey, String ecGenParameterSpec)
    {
        try
        {
            ECParameterSpec ecParameterSpec = ECNamedCurveTable.getParameterSpec(ecGenParameterSpec);
            ECNamedCurveSpec params = new ECNamedCurveSpec(ecGenParameterSpec,
                    ecParameterSpec.getCurve(),
                    ecParameterSpec.getG(),
                    ecParameterSpec.getN());
            // The bytes must encode a point on the named curve, such as the uncompressed form
            // keyToHex produces.
            ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(
                    ECPointUtil.decodePoint(params.getCurve(), BinaryConverter.fromHex(hexKey)), params);
            KeyFactory keyfactory = KeyFactory.getInstance("EC", "BC");
            return (ECPublicKey)keyfactory.generatePublic(pubKeySpec);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException | IllegalArgumentException e)
        {
            logger.debug("Failed to generate public key from hex string {} - {}", hexKey, e.getMessage());
            return null;
        }
    }

    // Derive shared secret based on our local private key and the peers public key. Null and precondition not checked
    private static byte[] deriveSecret(PrivateKey privKey, ECPublicKey pubKey)
    {
        try
        {
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(privKey);
            keyAgreement.doPhase(pubKey, true);
            // The raw secret is the shared X coordinate, so its length follows the curve's field
            // size.
            byte[] secret = keyAgreement.generateSecret();
            // Hashing fixes the result at 32 bytes for any curve, which is a valid AES-256 key.
            // The peer must hash the same way to reach the same key.
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(secret);
            return hash.digest();
        }
        catch (InvalidKeyException | IllegalStateException | NoSuchAlgorithmException e)
        {
            logger.debug("Failed to derive secret from keys - {}", e.getMessage());
            return null;
        }
    }
}
