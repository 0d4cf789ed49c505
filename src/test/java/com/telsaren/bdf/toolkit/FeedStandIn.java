package com.telsaren.bdf.toolkit;

import com.telsaren.bdf.stubs.FeedServerStub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the feed server stand-in on free loopback ports for a test, and builds consumers that sign
 * in to it with a key file written under the test's folder.
 */
class FeedStandIn implements AutoCloseable {
	final FeedServerStub.Settings settings = new FeedServerStub.Settings();
	final Path dir;
	final List<Event> events = new CopyOnWriteArrayList<>();
	private FeedServerStub m_stub;

	FeedStandIn(Path dir) throws Exception {
		this.dir = dir;
		settings.seedPort = freePort();
		settings.signInPort = freePort();
		settings.controlPort = freePort();
		settings.marketPort = freePort();
		settings.snapshotPort = freePort();
		settings.recoveryPort = freePort();
		settings.updateMillis = 200;
		writeKey(settings.key);
		start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	void start() throws Exception {
		m_stub = new FeedServerStub(settings);
	}

	void stop() {
		m_stub.stop();
	}

	/** Stops the stand-in without the ForceDisconnect notices, as a killed server would. */
	void kill() {
		m_stub.kill();
	}

	/** Writes the key file the consumer signs in with: the key on line 1, the counter on line 2. */
	void writeKey(String key) throws IOException {
		Files.writeString(dir.resolve(settings.keyId + ".data"), key + "\n0\n");
	}

	FEConsumer.Builder builder() {
		return FEConsumer.newBuilder().configurationFilesDirectory(dir).eventCallback(events::add);
	}

	Error authenticate(FEConsumer consumer) {
		return consumer.authenticate(new InetSocketAddress(settings.host, settings.seedPort),
				new FDSOTP(new FDSUser("U-S"), settings.keyId, dir));
	}

	/** A consumer that has authenticated, connected and logged in. */
	FEConsumer loggedIn() {
		return loggedIn(builder());
	}

	/** A consumer built by the given builder that has authenticated, connected and logged in. */
	FEConsumer loggedIn(FEConsumer.Builder builder) {
		FEConsumer consumer = builder.build();
		Error error = authenticate(consumer);
		if (error == null)
			error = consumer.connect();
		if (error == null)
			error = consumer.login();
		if (error != null) {
			consumer.close();
			throw new IllegalStateException(error.toString());
		}
		return consumer;
	}

	/** Dispatches until an event matches or the time runs out; returns the match or null. */
	Event awaitEvent(FEConsumer consumer, Predicate<Event> match, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (Event event : events) {
				if (match.test(event))
					return event;
			}
			consumer.dispatch(new DispatchOptions(100));
		}
		return null;
	}

	/** Dispatches until the condition holds or the time runs out; returns whether it holds. */
	boolean dispatchUntil(FEConsumer consumer, BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			consumer.dispatch(new DispatchOptions(50));
		return done.getAsBoolean();
	}

	@Override
	public void close() {
		stop();
	}
}
