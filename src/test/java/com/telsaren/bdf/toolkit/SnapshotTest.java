/*
 * Tests on-demand snapshots through a shared FeedStandIn and logged-in consumer. The ODSnapshot
 * callback stores each topic string with its message in snapshots. A known topic must complete
 * with one snapshot with set field values. An unknown topic must complete with an error and a
 * count of zero.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaren.bdf.toolkit.FEConsumer.DataMode;
import com.telsaren.message_lib.md.MDMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotTest {
	@TempDir
	static Path dir;
	static FeedStandIn standIn;
	static FEConsumer consumer;
	static final List<Map.Entry<String, MDMessage>> snapshots = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void logIn() throws Exception {
		standIn = new FeedStandIn(dir);
		consumer = standIn.loggedIn();
		consumer.registerDefaultCallback(FEConsumer.DataSource.ODSnapshot,
				(topic, msg) -> snapshots.add(Map.entry(topic.toString(), msg)));
	}

	@AfterAll
	static void close() {
		if (consumer != null)
			consumer.close();
		standIn.close();
	}

	/**
	 * Waits up to 5000 ms for the SnapshotComplete event of this one topic.
	 */
	Event awaitCompletion(Topic topic) {
		return standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.SnapshotComplete
				&& topic.toString().equals(e.getData("Topic")), 5000);
	}

	@Test
	void knownTopicDeliversItsValues() {
		Topic fds = new Topic("9001|1|USA|FDS");
		assertNull(consumer.requestSnapshot(fds, DataMode.RealTime));

		Event done = awaitCompletion(fds);
		assertNotNull(done);
		assertNull(done.getError());
		assertEquals("1", done.getData("SnapshotCount"));

		assertTrue(standIn.dispatchUntil(consumer, () -> !snapshots.isEmpty(), 2000));
		// Exactly one entry: the unknown-topic test only gets an error, so it adds none.
		assertEquals(1, snapshots.size());
		assertEquals(fds.toString(), snapshots.get(0).getKey());
		MDMessage msg = snapshots.get(0).getValue();
		assertEquals(310.25, msg.get("LAST_PRICE"));
		assertEquals(1200, msg.get("VOLUME"));
		assertEquals("USD", msg.get("CURRENCY"));
	}

	@Test
	void unknownTopicCompletesWithError() {
		Topic unknown = new Topic("9009|1|USA|NOPE");
		// The request itself succeeds; the refusal arrives only on the completion event.
		assertNull(consumer.requestSnapshot(unknown, DataMode.RealTime));

		Event done = awaitCompletion(unknown);
		assertNotNull(done);
		assertNotNull(done.getError());
		assertEquals("0", done.getData("SnapshotCount"));
	}
}
