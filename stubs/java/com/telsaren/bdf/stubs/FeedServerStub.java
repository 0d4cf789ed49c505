/*
 * Stand-in for the feed server and its sign-in service, for running and testing the client on
 * this machine only. It starts the seed listener, the HTTPS sign-in part and the ZeroMQ broadcast
 * side, each on its own port of one loopback address. Settings are system properties (see
 * Settings); stopping it sends every connected client a ForceDisconnect.
 */
package com.telsaren.bdf.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeedServerStub
{
    private static final Logger logger = LogManager.getLogger(FeedServerStub.class);

    /** Where the stand-in listens and what it serves; each field has a system property. */
    public static class Settings
    {
        public String host = System.getProperty("stub.host", "127.0.0.1");
        public int seedPort = Integer.getInteger("stub.seedPort", 6676);
        public int signInPort = Integer.getInteger("stub.signInPort", 6677);
        public int controlPort = Integer.getInteger("stub.controlPort", 6678);
        public int marketPort = Integer.getInteger("stub.marketPort", 6679);
        public int snapshotPort = Integer.getInteger("stub.snapshotPort", 6680);
        public int recoveryPort = Integer.getInteger("stub.recoveryPort", 6681);
        /** The key id the sign-in part knows, and its key as hex. */
        public String keyId = System.getProperty("stub.keyId", "K");
        public String key = System.getProperty("stub.key", "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        /** Signs the sign-in sessions and tokens, so that they outlive a restart. */
        public String secret = System.getProperty("stub.secret", "stand-in secret");
        public long updateMillis = Long.getLong("stub.updateMillis", 1000);
        public Path configDir = Path.of(System.getProperty("stub.configDir", "stubs/config"));
        public Path dataFile = Path.of(System.getProperty("stub.dataFile", "stubs/data/topics.txt"));
        /** Holds the generated key store and the trust store that clients point at. */
        public Path tlsDir = Path.of(System.getProperty("stub.tlsDir", "target/stub-tls"));
        public String tlsPassword = System.getProperty("stub.tlsPassword", "changeit");
    }

    private final SignInStub m_signIn;
    private final BroadcastRouter m_router;
    private final SeedListener m_seed;

    public FeedServerStub(Settings settings) throws IOException, GeneralSecurityException
    {
        m_signIn = new SignInStub(settings);
        m_router = new BroadcastRouter(settings, new TopicStore(settings.dataFile));
        m_seed = new SeedListener(settings, m_signIn, m_router);
        logger.info("Feed stand-in listening on {}: seed {}, sign-in {}, control {}, market data {}, snapshot {}, recovery {}",
                settings.host, settings.seedPort, settings.signInPort, settings.controlPort, settings.marketPort,
                settings.snapshotPort, settings.recoveryPort);
    }

    public void stop()
    {
        m_seed.stop();
        m_router.stop();
        m_signIn.stop();
        logger.info("Feed stand-in stopped");
    }

    /** Stops like stop() but sends no ForceDisconnect, as a killed server would. */
    public void kill()
    {
        m_seed.stop();
        m_router.kill();
        m_signIn.stop();
        logger.info("Feed stand-in killed");
    }

    public static void main(String[] args) throws Exception
    {
        FeedServerStub stub = new FeedServerStub(new Settings());
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        Thread.currentThread().join();
    }
}
