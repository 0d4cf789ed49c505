/*
 * Plain stand-in for the feed's sign-in service: an HTTPS server with a self-signed certificate
 * for localhost and 127.0.0.1. POST checks a one-time password and opens a session; GET hands out
 * the token that the seed handshake accepts. Sessions and tokens are signed with a secret from the
 * settings, so they stay valid when the stand-in is started again.
 */
package com.telsaren.bdf.stubs;

import com.telsaren.bdf.util.BinaryConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SignInStub
{
    static final String OTP_SERVICE = "otp";
    static final String LIMA_SERVICE = "lima";
    private static final Logger logger = LogManager.getLogger(SignInStub.class);
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    /** How many counter values past the expected one an OTP may be. */
    private static final int COUNTER_WINDOW = 1000;

    private final FeedServerStub.Settings m_settings;
    private final HttpsServer m_server;
    /** The highest counter accepted so far; earlier ones are accepted again. */
    private volatile long m_lastCounter;

    SignInStub(FeedServerStub.Settings settings) throws IOException, GeneralSecurityException
    {
        m_settings = settings;
        m_server = HttpsServer.create(new InetSocketAddress(settings.host, settings.signInPort), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(sslContext(settings)));
        m_server.createContext("/" + OTP_SERVICE, this::handleOtp);
        m_server.createContext("/" + LIMA_SERVICE, this::handleLima);
        m_server.start();
    }

    void stop()
    {
        m_server.stop(0);
    }

    /** A token accepted by the seed handshake is a session id followed by its signature. */
    boolean isValidLimaToken(String token)
    {
        int sep = token.indexOf(':');
        return sep > 0 && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                limaToken(token.substring(0, sep)).getBytes(StandardCharsets.UTF_8));
    }

    private String limaToken(String sessionId)
    {
        return sessionId + ":" + sign("lima:" + sessionId);
    }

    private String sign(String text)
    {
        return BinaryConverter.toHex(hmac("HmacSHA256", m_settings.secret.getBytes(StandardCharsets.UTF_8),
                text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data)
    {
        try
        {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void handleOtp(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            JsonNode body = jsonMapper.readTree(exchange.getRequestBody());
            String keyId = body.path("keyId").asText();
            String otp = body.path("otp").asText();
            if (!"POST".equals(exchange.getRequestMethod()) || !keyId.equals(m_settings.keyId) || !otpMatches(otp))
            {
                logger.info("Refused sign-in for key {}", keyId);
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            String sessionId = UUID.randomUUID() + "." + sign("session:" + keyId);
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            String expires = format.format(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(12)));
            exchange.getResponseHeaders().add("X-Fds-Auth-Token", sign("token:" + sessionId));
            exchange.getResponseHeaders().add("Set-Cookie", "FdsSessionId=" + sessionId + "; Expires=" + expires);
            logger.info("Signed in {} with key {}", body.path("username").asText(), keyId);
            exchange.sendResponseHeaders(200, -1);
        }
    }

    /** The OTP is the hex HMAC-SHA512 of an 8-byte big-endian counter under the key. */
    private synchronized boolean otpMatches(String otp)
    {
        byte[] key = BinaryConverter.fromHex(m_settings.key);
        for (long counter = 0; counter <= COUNTER_WINDOW + m_lastCounter; counter++)
        {
            byte[] expected = hmac("HmacSHA512", key, ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
            if (BinaryConverter.toHex(expected).equalsIgnoreCase(otp))
            {
                m_lastCounter = Math.max(m_lastCounter, counter);
                return true;
            }
        }
        return false;
    }

    private void handleLima(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String sessionId = exchange.getRequestHeaders().getFirst("X-Fds-FdsSessionId");
            String token = exchange.getRequestHeaders().getFirst("X-Fds-Auth-Token");
            int sep = sessionId == null ? -1 : sessionId.lastIndexOf('.');
            if (token == null || sep < 0 || !token.equals(sign("token:" + sessionId))
                    || !sessionId.substring(sep + 1).equals(sign("session:" + m_settings.keyId)))
            {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = limaToken(sessionId).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * Loads the stand-in's key store, first making it and a trust store holding its certificate
     * with the JDK's keytool when they are missing.
     */
    private static SSLContext sslContext(FeedServerStub.Settings settings) throws IOException, GeneralSecurityException
    {
        Path keyStore = settings.tlsDir.resolve("keystore.p12");
        Path trustStore = settings.tlsDir.resolve("truststore.p12");
        char[] password = settings.tlsPassword.toCharArray();
        if (!Files.exists(keyStore) || !Files.exists(trustStore))
        {
            Files.createDirectories(settings.tlsDir);
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Path cert = settings.tlsDir.resolve("stub.cer");
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", settings.tlsPassword);
            keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.toString(),
                    "-storepass", settings.tlsPassword, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", settings.tlsPassword);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile()))
        {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws IOException
    {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0)
                throw new IOException("keytool failed: " + output);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
