package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.errors.ConnectionException;
import com.telsaren.bdf.toolkit.internal.errors.ProtocolException;
import com.telsaren.bdf.toolkit.internal.messages.json.AuthenticationRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.AuthenticationResponse;
import com.telsaren.bdf.toolkit.internal.messages.json.EncryptedMessage;
import com.telsaren.bdf.toolkit.internal.messages.json.KeyExchangeResult;
import com.telsaren.bdf.toolkit.internal.messages.json.LoginRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.PublicKeyMessage;
import com.telsaren.bdf.util.DHKeyExchange;
import com.telsaren.bdf.util.EncryptionHandler;
import com.telsaren.bdf.util.TcpClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * Performs the Broadcast Server handshake over one TCP connection: login, ECDH key exchange, then
 * an encrypted token authentication. The getters return meaningful values only after
 * authenticate() returns true.
 */
class BDFAuthenticator {

    private InetSocketAddress m_authAddr;
    private String m_authToken;

    private byte[] m_secret;
    private UUID m_connId;
    private String m_expiration;

    /**
     * Creates an instance of an authenticator for authenticating against the Broadcast Server using a token
     * obtained from the OTP session.
     *
     * @param authAddr The address to authenticate against
     * @param authToken The Lima token obtained from the OTP session
     */
    public BDFAuthenticator(InetSocketAddress authAddr, String authToken) {
        m_authAddr = authAddr;
        m_authToken = authToken;
    }

    /**
     * Executes the full authentication protocol by first creating a TCP connection to the authentication address,
     * then performing a key exchange and authentication using the token received from the OTP servers.
     *
     * @return if authentication was successful
     * @throws ConnectionException if unable to connect to the Broadcast Server
     * @throws ProtocolException if the message from the server is empty or invalid
     */
    public boolean authenticate() throws ConnectionException, ProtocolException {
        TcpClient authConn = null;
        try {
            // Each call opens a new connection, and the finally block closes it on every path.
            // IOExceptions are rethrown as ConnectionException.
            authConn = new TcpClient(m_authAddr);

            // Perform a key exchange
            if (!performKeyExchange(authConn)) {
                return false;
            }

            // Attempt to authenticate
            if (!performAuthentication(authConn)) {
                return false;
            }

            return true;
        }
        catch (IOException e) {
            throw new ConnectionException(e);
        }
        finally {
            if (authConn != null) {
                authConn.close();
            }
        }
    }

    /**
     * Returns the connection ID retrieved from the authentication response. Valid only if the response was received
     * and authentication was successful.
     *
     * @return the connection ID
     */
    public UUID getConnectionId() {
        return m_connId;
    }

    /**
     * Returns the connection expiration retrieved from the authentication response. Valid only if the response was
     * received and authentication was successful.
     *
     * @return the connection expiration
     */
    public String getConnectionExpiration() {
        return m_expiration;
    }

    /**
     * Returns the secret derived from the key exchange, used to encrypt messages with the Broadcast Server.
     *
     * @return the secret
     */
    public byte[] getSecret() {
        return m_secret;
    }

    private boolean performKeyExchange(TcpClient conn) throws ConnectionException, ProtocolException {
        // Create Elliptic Curve Diffie-Hellman key exchange
        DHKeyExchange keyExchange = new DHKeyExchange("secp521r1");

        // Send our login request
        if (!conn.write((new LoginRequest()).toJson())) {
            throw new ConnectionException("Unable to send login request");
        }

        // Receive the public key message and store the provided exchange key
        PublicKeyMessage pkMsg = null;
        try {
            pkMsg = new PublicKeyMessage(conn.readUntil('}'));

            // An error in the public key message ends the handshake with false, before any local
            // key is sent.
            if (pkMsg.hasError()) {
                return false;
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            throw new ProtocolException("Unable to read public key message - " + e.getMessage());
        }
        // The peer key is stored now but used only when the secret is derived, after the server
        // confirms the exchange.
        keyExchange.setPeerKey(pkMsg.getKey());

        // Send the key to our peer
        if(!conn.write(new PublicKeyMessage(keyExchange.getPublicHex()).toJson())) {
            throw new ConnectionException("Unable to send public key message");
        }

        // Receive the key exchange result
        KeyExchangeResult exchMsg = null;
        try {
            exchMsg = new KeyExchangeResult(conn.readUntil('}'));

            if (exchMsg.hasError()) {
                return false;
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            throw new ProtocolException("Unable to read key exchange result - " + e.getMessage());
        }

        // The secret is derived only after the server accepts the exchange. On any earlier false
        // return it keeps its previous value, which is null on first use.
        m_secret = keyExchange.deriveSecret();

        return true;
    }

    private boolean performAuthentication(TcpClient conn) throws ConnectionException, ProtocolException {
        // Relies on m_secret being set by a successful performKeyExchange on this same connection.
        EncryptionHandler cryptor = new EncryptionHandler(m_secret);

        // Create and send the encrypted authentication request
        EncryptedMessage authReq = new EncryptedMessage(cryptor, new AuthenticationRequest(m_authToken), cryptor.generateIV());
        if (!conn.write(authReq.toJson())) {
            throw new ConnectionException("Unable to send authentication request");
        }

        // Receive the authentication response
        AuthenticationResponse authResp = null;
        try {
            // Like the other replies, this one is read only up to the first '}'. Parsing failures
            // become ProtocolException rather than false.
            authResp = new AuthenticationResponse(conn.readUntil('}'));

            if (authResp.hasError()) {
                return false;
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            throw new ProtocolException("Unable to read authentication response - " + e.getMessage());
        }

        // These are set only when the server reports no error, which matches the getters' "valid
        // only on success" contract.
        m_connId = authResp.getConnectionId();
        m_expiration = authResp.getExpiration();

        return true;
    }
}
