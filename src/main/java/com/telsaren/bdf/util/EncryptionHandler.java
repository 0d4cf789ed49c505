package com.telsaren.bdf.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Wrapper class for the Java Cryptography Javax API
 *
 *  Provides generation of encryption IV and both encryption
 *  and decryption of data based on the key and encryption
 *  scheme provided on construction.
 *
 *  Uses the "crypto.policy" setting to enable unlimited
 *  strength cryptography in environments which limit the
 *  cryptographic policy by default to remove the overhead
 *  of having to create, export and update the policy files.
 */
public class EncryptionHandler
{
    /**
     * Lifts the key length limit for AES-256 on JDKs that ship a limited default. It only takes
     * effect if set before the JCE first reads its policy in this JVM.
     */
    static
    {
        Security.setProperty("crypto.policy","unlimited");
    }

    private static final Logger logger = LogManager.getLogger(EncryptionHandler.class);

    private static final String DefaultScheme = "AES/CBC/PKCS5Padding";
    /**
     * A 128-bit block matches AES, so generateIV yields 16 bytes, the IV length CBC requires.
     */
    private static final int DefaultBlockSize = 128;

    private String m_scheme;
    private int m_blockSize;
    private SecretKeySpec m_keySpec;


    /** Constructor with default scheme/cipher AES/CBC/PKCS5Padding and block size 128.
     *
     * @param key the non-encoded key
     */
    public EncryptionHandler(byte[] key)
    {
        this(key, DefaultScheme, DefaultBlockSize);
    }


    /** Constructor with supplied scheme and block size.
     *
     *  Any invalid scheme or block size will cause failures down the line, as the JCE
     *  will not perform any verification of values here.
     *
     * @param key the non-encoded key
     * @param scheme the encryption scheme/cipher to use (i.e. AES/CBC/PKCS5Padding)
     * @param blockSize the bit size of the cipher block (i.e. 128 bits)
     */
    public EncryptionHandler(byte[] key, String scheme, int blockSize)
    {
        m_scheme = scheme;
        m_blockSize = blockSize;

        // The key algorithm is the scheme up to the first "/". Both "AES/CBC/PKCS5Padding" and
        // "AES" give "AES".
        int schemeIdx = scheme.indexOf("/");
        if (schemeIdx == -1)
            m_keySpec = new SecretKeySpec(key, scheme);
        else
            m_keySpec = new SecretKeySpec(key, scheme.substring(0,schemeIdx));
    }


    /** Generate an encryption IV to use to encrypt or decrypt a single payload
     *
     * @return a byte array representation of the IV to use
     */
    public byte [] generateIV()
    {
        // 128 / 8 = 16 bytes. The caller must keep the IV with the payload, because decrypt needs
        // the same one.
        byte [] iv = new byte[m_blockSize/8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        return iv;
    }


    /** Encrypt a byte array using the supplied key, scheme and IV
     *
     * @param data the array of bytes to encrypt
     * @param iv the generated iv to use when encrypting
     * @return the encrypted data
     */
    public byte[] encrypt(byte [] data, byte [] iv)
    {
        return encrypt(data, new IvParameterSpec(iv));
    }


    /** Decrypt a byte array using the supplied key, scheme and IV
     *
     * @param data the array of bytes to decrypt
     * @param iv the generated iv to use when decrypting
     * @return the decrypted data
     */
    public byte[] decrypt(byte [] data, byte [] iv)
    {
        return decrypt(data, new IvParameterSpec(iv));
    }


    // Encryption using the given IvParameterSpec, which is created from the given pre-generated IV
    private byte[] encrypt(byte [] data, IvParameterSpec spec)
    {
        byte [] encrypted;

        try
        {
            // A new Cipher per call means no cipher state is kept between calls or shared across
            // threads.
            Cipher enc = Cipher.getInstance(m_scheme);
            enc.init(Cipher.ENCRYPT_MODE, m_keySpec, spec);
            // PKCS5 padding rounds the output up to the next full block. 20 bytes become 32, and
            // 16 bytes also become 32.
            encrypted = enc.doFinal(data);
        }
        catch(NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|BadPaddingException|IllegalBlockSizeException e)
        {
            logger.debug("Failed to encrypt payload - {}", e.getMessage());
            return null;
        }

        return encrypted;
    }


    // Decryption using the given IvParameterSpec, which is created from the given pre-generated IV
    private byte[] decrypt(byte [] data, IvParameterSpec spec)
    {
        byte [] decrypted;

        try
        {
            Cipher dec = Cipher.getInstance(m_scheme);
            dec.init(Cipher.DECRYPT_MODE, m_keySpec, spec);
            // A wrong key or IV usually shows up here as BadPaddingException. Like every other
            // failure, it gives null.
            decrypted = dec.doFinal(data);
        }
        catch(NoSuchAlgorithmException|NoSuchPaddingException|InvalidKeyException|InvalidAlgorithmParameterException|BadPaddingException|IllegalBlockSizeException e)
        {
            logger.debug("Failed to decrypt payload - {}", e.getMessage());
            return null;
        }

        return decrypted;
    }

}
