package com.telsaren.bdf.toolkit.internal;

import com.telsaren.bdf.toolkit.internal.errors.AccessException;
import com.telsaren.bdf.toolkit.internal.errors.ConnectionException;
import com.telsaren.bdf.toolkit.internal.errors.ProtocolException;
import com.telsaren.bdf.toolkit.internal.messages.json.EndpointsRequest;
import com.telsaren.bdf.toolkit.internal.messages.json.EndpointsResponse;
import com.telsaren.bdf.util.OTPAuthenticator;
import com.telsaren.bdf.util.TcpClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the authentication process (endpoint lookup, OTP authentication and Broadcast Server authentication),
 * keeping it separate from the networking of the data stream.
 */
class AuthenticationHandler {

    private static final Logger logger = LogManager.getLogger(AuthenticationHandler.class);

    private InetSocketAddress m_authAddr;
    private final OTPAuthenticator m_otpAuth;

    private UUID m_connId;
    private String m_connExpiration;
    private byte[] m_secret;

    private String m_host;
    private String m_control;
    private String m_recovery;
    private String m_snapshot;

    private boolean m_authenticated;

    /**
     * Creates an authentication handler using the provided information for use in all authentication with the BDF system.
     *
     * @param host The host retrieved from the seed portion of the connection string (the Postel endpoint)
     * @param user The user name used for OTP authentication, part of the connection string
     * @param serial The serial number used for OTP authentication, part of the connection string
     * @param keyId The key ID used for OTP authentication, part of the connection string
     * @param key The key contents used for OTP authentication, part of the connection string
     * @param counter The counter value used to initialize the counter tracking procedure for the OTP algorithm,
     *                part of the connection string
     * @param path The override to the default path to the file where the OTP counter value will be maintained
     * @param forceInput If true, an invalid counter provided in the connection string is logged as an error
     *             and the counter file is used instead. Also passed on when setting up the key and counter.
     * @throws AccessException If unable to initialize the OTP authenticator
     */
    public AuthenticationHandler(InetSocketAddress host, String user, String serial, String keyId, String key, String counter, String path, boolean forceInput) throws AccessException {
        m_authAddr = host;
        m_authenticated = false;

        // The key and counter override applies only when both are non-null and non-empty.
        // Otherwise the builder falls back to the counter file.
        boolean isKeyCounterValid = key != null && counter != null &&
                !key.isEmpty() && !counter.isEmpty();
        // -1 never reaches keyCounter(), because a failed parse also clears isKeyCounterValid.
        long counterVal = -1;
        try {
            // Long.parseLong(null) throws NumberFormatException, so a missing counter also lands
            // in the catch. With forceInput it is then logged as an error.
            counterVal = Long.parseLong(counter);
        }
        catch (NumberFormatException e) {
            if (forceInput) {
                logger.error("Invalid counter {}, using counter file instead of override", counter);
            }
            isKeyCounterValid = false;
        }

        try {
            if (isKeyCounterValid) {
                m_otpAuth = OTPAuthenticator.newBuilder(user, serial, keyId).
                        counterFilepath(path).
                        keyCounter(key, counterVal, forceInput).
                        build();
            }
            else {
                m_otpAuth = OTPAuthenticator.newBuilder(user, serial, keyId).
                        counterFilepath(path).
                        build();
            }
        }
        catch (IOException e) {
            // The builder's IOException is surfaced as an AccessException, so construction either
            // yields a usable authenticator or throws.
            throw new AccessException(e);
        }
    }

    /**
     * Authenticates the provided credentials with the Broadcast Server in 3 steps:
     * <ol>
     *     <li>Retrieve the Broadcast Server endpoint from the Postel information provided</li>
     *     <li>Authenticate the credentials with the OTP authentication protocol</li>
     *     <li>Authenticate using the created OTP token against the Broadcast Server</li>
     * </ol>
     *
     * @param inhouse Passed along in the endpoints request
     * @return If authentication was a success
     * @throws ConnectionException If an error occurs when trying to establish the OTP or Broadcast Server connections
     * @throws ProtocolException If an error occurs with mangling the received message from the server
     */
    public boolean authenticate(boolean inhouse) throws ConnectionException, ProtocolException {
        // The order is fixed. updateEndpoints sets the OTP and Lima URIs that authenticateOTP
        // relies on, and the Lima token used by authenticateBDF exists only after a successful OTP
        // session.
        if (!this.updateEndpoints(inhouse)) {
            logger.error("Unable to update endpoints");
            return false;
        }
        if (!this.authenticateOTP()) {
            logger.error("Unable to authenticate using OTP");
            return false;
        }
        if (!this.authenticateBDF()) {
            logger.error("Unable to authenticate with Broadcast Server");
            return false;
        }
        // This is set only after all three steps succeed. An early false return leaves it
        // unchanged.
        m_authenticated = true;

        return true;
    }

    /**
     * Sets a callback function to invoke if an attempt to renew the session with the OTP server fails
     * See {@link OTPAuthenticator#setOTPRenewFailureCallback(OTPAuthenticator.RenewFailedCallback)}.
     * @param callback The callback to be invoked if a session renewal fails
     */

    public void setOTPRenewFailureCallback(OTPAuthenticator.RenewFailedCallback callback) {
        m_otpAuth.setOTPRenewFailureCallback(callback);
    }

    /**
     * Returns whether authentication was successful. On false, authentication was unsuccessful or
     * {@link AuthenticationHandler#authenticate(boolean)} has not been invoked successfully.
     *
     * @return If authentication was successful
     */
    public boolean authenticated() {
        return m_authenticated;
    }

    /**
     * Returns the connection ID retrieved from successfully authenticating with the Broadcast Server.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The connection ID retrieved from successfully authenticating with the Broadcast Server
     */
    public UUID getConnectionId() {
        return m_connId;
    }

    /**
     * Returns the connection expiry retrieved from successfully authenticating with the Broadcast Server.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The connection expiry retrieved from successfully authenticating with the Broadcast Server
     */
    public String getConnectionExpiration() {
        return m_connExpiration;
    }

    /**
     * Returns the retrieved Broadcast Host from the refreshed endpoints.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The retrieved Broadcast Host from the refreshed endpoints
     */
    public String getHost() {
        return m_host;
    }

    /**
     * Returns the retrieved Broadcast Control from the refreshed endpoints.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The retrieved Broadcast Control from the refreshed endpoints
     */
    public String getControl() {
        return m_control;
    }

    /**
     * Returns the retrieved Broadcast Recovery from the refreshed endpoints.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The retrieved Broadcast Recovery from the refreshed endpoints
     */
    public String getRecovery() {
        return m_recovery;
    }

    /**
     * Returns the retrieved Broadcast Snapshot from the refreshed endpoints.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The retrieved Broadcast Snapshot from the refreshed endpoints
     */
    public String getSnapshot() {
        return m_snapshot;
    }

    /**
     * Returns the computed secret between the client and server when connecting to the Broadcast Server for
     * encrypting/decrypting all data between the two.
     * Only valid if {@link AuthenticationHandler#authenticate(boolean)} has been successfully invoked.
     *
     * @return The computed secret between the client and server
     */
    public byte[] getSecret() {
        return m_secret;
    }

    /**
     * Cleanly ends the active OTP session by destroying the open session.
     */
    public void endOTPSession() {
        // Only the flag is cleared. The connection ID, secret and endpoints from the last
        // authentication stay readable through the getters.
        m_otpAuth.endSession();

        m_authenticated = false;
    }

    /**
     * A short-lived connection to the seed address is used only for the endpoint lookup. Any
     * IOException while connecting or closing becomes a ConnectionException.
     */
    private boolean updateEndpoints(boolean inhouse) throws ConnectionException, ProtocolException {
        TcpClient endpointConn;
        try {
            endpointConn = new TcpClient(m_authAddr);
            try {
                return this.updateEndpoints(endpointConn, inhouse);
            }
            finally {
                endpointConn.close();
            }
        }
        catch (IOException e) {
            throw new ConnectionException(e);
        }
    }

    private boolean authenticateOTP() {
        return m_otpAuth.authenticate();
    }

    private boolean authenticateBDF() throws ConnectionException, ProtocolException {
        // Pass the authentication off to the BDF authenticator
        String limaToken = m_otpAuth.fetchLimaToken();
        // No Lima token means the OTP session cannot vouch for us, so the Broadcast Server step is
        // skipped.
        if (limaToken == null) {
            return false;
        }

        // The Broadcast Server handshake goes to the same seed address as the endpoint lookup, not
        // to the Broadcast Host just returned.
        BDFAuthenticator auth = new BDFAuthenticator(m_authAddr, limaToken);
        if (!auth.authenticate()) {
            return false;
        }

        // These fields are overwritten only on success. A failed attempt keeps the values from any
        // earlier success.
        m_connId = auth.getConnectionId();
        m_connExpiration = auth.getConnectionExpiration();
        m_secret = auth.getSecret();

        return true;
    }

    private boolean updateEndpoints(TcpClient conn, boolean inhouse) throws ConnectionException, ProtocolException {
        // Send the endpoints request
        EndpointsRequest req = new EndpointsRequest(inhouse);
        if (!conn.write(req.toJson())) {
            throw new ConnectionException("Unable to send endpoints request");
        }

        // Receive the endpoints response
        EndpointsResponse resp = null;
        try {
            // The read stops at the first '}', so the response must be a single JSON object
            // without nested braces.
            resp = new EndpointsResponse(conn.readUntil('}'));

            // A server-reported error is a normal false result. Only a malformed or missing
            // message becomes a ProtocolException.
            if (resp.hasError()) {
                return false;
            }
        }
        catch (NullPointerException | IllegalArgumentException e) {
            throw new ProtocolException("Unable to read endpoints response - " + e.getMessage());
        }

        // The Broadcast endpoints are stored before the OTP and Lima URIs are built. A
        // URISyntaxException below therefore leaves these fields already updated.
        m_host = resp.getBroadcastHost();
        m_control = resp.getBroadcastControl();
        m_recovery = resp.getBroadcastRecovery();
        m_snapshot = resp.getBroadcastSnapshot();

        // Set the OTP/Lima endpoints to use
        try {
            m_otpAuth.setOtpUri(new URI("https://" + resp.getOTPHost() + "/" + resp.getOTPService()));
            m_otpAuth.setLimaUri(new URI("https://" + resp.getLimaHost() + "/" + resp.getLimaService()));
        }
        catch (URISyntaxException e) {
            throw new ProtocolException("Received invalid format for OTP and Lima URIs");
        }

        return true;
    }
}
