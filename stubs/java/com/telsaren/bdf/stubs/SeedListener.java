/*
 * Stand-in for the feed server's seed listener: plain TCP, one flat JSON object per message.
 * Answers an endpoints request with the stand-in's own endpoints, and runs the login handshake
 * (ECDH on secp521r1, AES-256-CBC) that gives each connection its id and session key.
 */
package com.telsaren.bdf.stubs;

import com.telsaren.bdf.toolkit.internal.messages.json.AuthenticationResponse;
import com.telsaren.bdf.toolkit.internal.messages.json.EncryptedMessage;
import com.telsaren.bdf.toolkit.internal.messages.json.EndpointsResponse;
import com.telsaren.bdf.toolkit.internal.messages.json.KeyExchangeResult;
import com.telsaren.bdf.toolkit.internal.messages.json.PublicKeyMessage;
import com.telsaren.bdf.util.DHKeyExchange;
import com.telsaren.bdf.util.EncryptionHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SeedListener implements Runnable
{
    private static final Logger logger = LogManager.getLogger(SeedListener.class);
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    private final FeedServerStub.Settings m_settings;
    private final SignInStub m_signIn;
    private final BroadcastRouter m_router;
    private final ServerSocket m_server;

    SeedListener(FeedServerStub.Settings settings, SignInStub signIn, BroadcastRouter router) throws IOException
    {
        m_settings = settings;
        m_signIn = signIn;
        m_router = router;
        m_server = new ServerSocket(settings.seedPort, 50, InetAddress.getByName(settings.host));
        Thread thread = new Thread(this, "SeedListener");
        thread.setDaemon(true);
        thread.start();
    }

    void stop()
    {
        try
        {
            m_server.close();
        }
        catch (IOException e)
        {
            logger.debug("Closing the seed listener failed - {}", e.getMessage());
        }
    }

    @Override
    public void run()
    {
        while (!m_server.isClosed())
        {
            try
            {
                Socket socket = m_server.accept();
                Thread thread = new Thread(() -> serve(socket), "SeedConnection");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                if (!m_server.isClosed())
                    logger.warn("Seed accept failed - {}", e.getMessage());
            }
        }
    }

    private void serve(Socket socket)
    {
        try (socket)
        {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] request = readObject(in);
            String type = jsonMapper.readTree(request).path("message_type").asText();
            if ("endpoints_request".equals(type))
                out.write(endpoints().toJson());
            else if ("login_request".equals(type))
                handshake(in, out);
            else
                logger.warn("Unexpected seed message: {}", new String(request, StandardCharsets.UTF_8));
            out.flush();
        }
        catch (IOException | IllegalArgumentException e)
        {
            logger.warn("Seed connection failed - {}", e.getMessage());
        }
    }

    private EndpointsResponse endpoints()
    {
        String host = m_settings.host;
        String signIn = host + ":" + m_settings.signInPort;
        return new EndpointsResponse("tcp://" + host, "tcp://" + host + ":" + m_settings.controlPort,
                "tcp://" + host + ":" + m_settings.recoveryPort, "tcp://" + host + ":" + m_settings.snapshotPort,
                signIn, SignInStub.OTP_SERVICE, signIn, SignInStub.LIMA_SERVICE);
    }

    /** Exchanges public keys, then accepts the encrypted token only if the sign-in part issued it. */
    private void handshake(InputStream in, OutputStream out) throws IOException
    {
        DHKeyExchange keyExchange = new DHKeyExchange("secp521r1");
        out.write(new PublicKeyMessage(keyExchange.getPublicHex()).toJson());
        keyExchange.setPeerKey(new PublicKeyMessage(readObject(in)).getKey());
        byte[] secret = keyExchange.deriveSecret();
        if (secret == null)
        {
            out.write(new KeyExchangeResult("Invalid public key").toJson());
            return;
        }
        out.write(new KeyExchangeResult().toJson());

        EncryptionHandler cryptor = new EncryptionHandler(secret);
        byte[] token = new EncryptedMessage(cryptor, readObject(in)).getDecryptedPayload();
        String expires = Instant.now().plus(12, ChronoUnit.HOURS).toString();
        if (token == null || !m_signIn.isValidLimaToken(new String(token, StandardCharsets.UTF_8)))
        {
            AuthenticationResponse refused = new AuthenticationResponse(null, expires);
            refused.setError("Invalid token");
            out.write(refused.toJson());
            return;
        }
        UUID connectionId = m_router.openSession(secret);
        out.write(new AuthenticationResponse(connectionId, expires).toJson());
    }

    /** Reads up to and including the first closing brace: every message here is one flat object. */
    private static byte[] readObject(InputStream in) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1)
        {
            data.write(ch);
            if (ch == '}')
                break;
        }
        return data.toByteArray();
    }
}
