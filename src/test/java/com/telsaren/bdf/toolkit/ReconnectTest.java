/*
 * Tests that FEConsumer regains its login and stream after the FeedStandIn server is stopped or
 * killed and started again. It also checks that closing during an outage reports the connection as
 * lost. Each test opens its own FeedStandIn with try-with-resources. streaming logs in, subscribes
 * TOPIC and requires updates before the outage, and awaitUpdates then measures the stream after
 * recovery.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReconnectTest {
	private static final Topic TOPIC = new Topic("9001|1|USA|FDS");

	@TempDir
	Path dir;

	/**
	 * Counts Market callbacks. JUnit builds a new instance for each test by default, so every test
	 * starts with its own counter.
	 */
	private final AtomicInteger updates = new AtomicInteger();

	/**
	 * A consumer logged in and streaming the topic. It heartbeats every second, but an unanswered
	 * heartbeat would alert only after 60 s, so within a test only the server's messages can start
	 * a recovery.
	 */
	private FEConsumer streaming(FeedStandIn standIn) {
		FEConsumer consumer = standIn.loggedIn(standIn.builder().heartbeatInterval(1).heartbeatTimeout(60));
		Error error = consumer.registerDefaultCallback(FEConsumer.DataSource.Market,
				(topic, message) -> updates.incrementAndGet());
		// Stops at the first error. It closes the consumer before throwing, so a failed setup
		// leaves no consumer open.
		if (error == null)
			error = consumer.subscribe(TOPIC, FEConsumer.DataMode.RealTime, false);
		if (error != null) {
			consumer.close();
			throw new IllegalStateException(error.toString());
		}
		assertTrue(awaitUpdates(consumer, 2000), "no updates before the outage");
		return consumer;
	}

	/** Dispatches until two new updates arrive: two show the stream, not a stray one. */
	private boolean awaitUpdates(FEConsumer consumer, long timeoutMs) {
		// Reset so that only updates arriving after this call count toward the two.
		updates.set(0);
		long end = System.currentTimeMillis() + timeoutMs;
		while (updates.get() < 2 && System.currentTimeMillis() < end)
			consumer.dispatch(new DispatchOptions(100));
		// False when the deadline passed first with fewer than two updates.
		return updates.get() >= 2;
	}

	private static Event recovered(FeedStandIn standIn, FEConsumer consumer, long timeoutMs) {
		// Fails the test unless a ConnectionRecovery event arrives within the limit and carries no
		// error.
		Event recovery = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.ConnectionRecovery, timeoutMs);
		assertNotNull(recovery, "no ConnectionRecovery event");
		assertNull(recovery.getError(), "recovery failed: " + recovery.getError());
		return recovery;
	}

	@Test
	void recoversAfterServerRestart() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			FEConsumer consumer = streaming(standIn);
			try {
				// No heartbeats from here on, so no answer to one can stand in for the ForceDisconnect.
				consumer.setHeartbeatInterval(0);
				// Unlike kill in the next test, stop is expected here to produce a Disconnect
				// event with an error.
				standIn.stop();
				standIn.start();

				Event lost = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.Disconnect, 2000);
				assertNotNull(lost, "no Disconnect event");
				assertNotNull(lost.getError(), "Disconnect event without error");
				Event recovery = recovered(standIn, consumer, 5000);
				// The loss must be reported before the recovery in standIn.events.
				assertTrue(standIn.events.indexOf(lost) < standIn.events.indexOf(recovery));
				assertTrue(consumer.isLoggedIn());
				assertTrue(awaitUpdates(consumer, 2000), "no updates after recovery");
			} finally {
				consumer.close();
			}
		}
	}

	@Test
	void recoversWhenServerAnswersNoConnection() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			FEConsumer consumer = streaming(standIn);
			try {
				// After a kill no Disconnect event may appear, so recovery has to start from the
				// server's answers alone. It gets the longer limit, 6000 ms.
				standIn.kill();
				standIn.start();

				recovered(standIn, consumer, 6000);
				assertTrue(standIn.events.stream().noneMatch(e -> e.getCause() == Event.Cause.Disconnect),
						"the server sent ForceDisconnect");
				assertTrue(consumer.isLoggedIn());
				assertTrue(awaitUpdates(consumer, 2000), "no updates after recovery");
			} finally {
				consumer.close();
			}
		}
	}

	@Test
	void closingDuringOutageLeavesConnectionLost() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			FEConsumer consumer = streaming(standIn);
			try {
				// The server is killed and never restarted, so the outage lasts until close.
				standIn.kill();
				assertNotNull(standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.ConnectionChanged, 3000),
						"no ConnectionChanged event");
			} finally {
				consumer.close();
			}
			Event last = standIn.events.stream().filter(e -> e.getCause() == Event.Cause.ConnectionChanged)
					.reduce((first, second) -> second).get();
			assertEquals("false", last.getData("Connected"), "closing reported the connection as established");
		}
	}
}
