/*
 * Tests market-data subscriptions through one FeedStandIn and one logged-in FEConsumer that every
 * test in the class shares. A default Market callback files each message under its topic's string
 * in market, and the tests read those lists through received. The three tests use different
 * topics, so one test's lists never mix with another's.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaren.bdf.toolkit.FEConsumer.DataMode;
import com.telsaren.message_lib.md.MDMessage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketDataTest {
	@TempDir
	static Path dir;
	static FeedStandIn standIn;
	static FEConsumer consumer;
	/**
	 * Keyed by topic string, with each list in arrival order; the concurrent types let the
	 * callback append while a test reads.
	 */
	static final Map<String, List<MDMessage>> market = new ConcurrentHashMap<>();

	@BeforeAll
	static void logIn() throws Exception {
		standIn = new FeedStandIn(dir);
		consumer = standIn.loggedIn();
		// Registered before any test subscribes, so every Market message of any topic is collected
		// from the start.
		consumer.registerDefaultCallback(FEConsumer.DataSource.Market,
				(topic, msg) -> received(topic).add(msg));
	}

	@AfterAll
	static void close() {
		// consumer stays null if loggedIn threw, yet standIn is still closed.
		if (consumer != null)
			consumer.close();
		standIn.close();
	}

	static List<MDMessage> received(Topic topic) {
		// computeIfAbsent makes the list on first use, so a topic with nothing yet gives an empty
		// list and the size checks work before any message arrives.
		return market.computeIfAbsent(topic.toString(), t -> new CopyOnWriteArrayList<>());
	}

	static long genesis(MDMessage msg) {
		return (Long) msg.get("MSG_GENESIS");
	}

	@Test
	void snapshotThenStreamingUntilUnsubscribed() {
		Topic fds = new Topic("9001|1|USA|FDS");
		Topic msft = new Topic("9002|1|USA|MSFT");
		// true asks for a snapshot for fds, while msft at the next line asks for none; a null
		// result means no error.
		assertNull(consumer.subscribe(fds, DataMode.RealTime, true));
		assertNull(consumer.subscribe(msft, DataMode.RealTime, false));
		assertTrue(consumer.isSubscribed(fds));

		Event done = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.SnapshotComplete, 5000);
		assertNotNull(done);
		assertNull(done.getError());
		assertEquals(fds.toString(), done.getData("Topic"));
		// One snapshot, for the one known topic that fds names.
		assertEquals("1", done.getData("SnapshotCount"));

		// Three fds messages means the snapshot plus at least two streaming updates.
		assertTrue(standIn.dispatchUntil(consumer, () -> received(fds).size() >= 3 && received(msft).size() >= 2, 3000));
		List<MDMessage> fdsMsgs = received(fds);
		// Only the snapshot carries CURRENCY, so its presence marks the first message. Every later
		// message lacks it and has a strictly larger MSG_GENESIS.
		assertEquals("USD", fdsMsgs.get(0).get("CURRENCY"), "snapshot first");
		for (int i = 1; i < fdsMsgs.size(); i++) {
			assertNull(fdsMsgs.get(i).get("CURRENCY"), "then streaming updates");
			assertTrue(genesis(fdsMsgs.get(i)) > genesis(fdsMsgs.get(i - 1)));
		}
		received(msft).forEach(msg -> assertNull(msg.get("CURRENCY"), "no snapshot asked for"));
		// msft asked for no snapshot, so no SnapshotComplete may name it.
		assertTrue(standIn.events.stream().noneMatch(e -> msft.toString().equals(e.getData("Topic"))
				&& e.getCause() == Event.Cause.SnapshotComplete));

		assertNull(consumer.unsubscribe(fds));
		assertFalse(consumer.isSubscribed(fds));
		Instant unsubscribed = Instant.now();
		int msftBefore = received(msft).size();
		// The result is not checked here; the next line asserts the same condition with a message.
		standIn.dispatchUntil(consumer, () -> received(msft).size() >= msftBefore + 3, 2000);
		assertTrue(received(msft).size() >= msftBefore + 3, "streaming goes on for the other topic");
		// Converts to nanoseconds since the epoch. For example, second 2 and nano 5 give
		// 2,000,000,005. Every fds message must have been created before this.
		long after = unsubscribed.getEpochSecond() * 1_000_000_000L + unsubscribed.getNano();
		assertTrue(received(fds).stream().allMatch(msg -> genesis(msg) < after), "no updates after unsubscribe");
	}

	@Test
	void topicRefusedForOverlapCanBeSubscribedOnceFree() {
		// gbr's string is a prefix of vod's string, so the two subscriptions overlap.
		Topic gbr = new Topic("9003|1|GBR|");
		Topic vod = new Topic("9003|1|GBR|VOD");
		// Both requests go out before either is answered, so the overlap shows when the second
		// one's permission arrives.
		consumer.subscribeAsync(gbr, DataMode.RealTime, false);
		consumer.subscribeAsync(vod, DataMode.RealTime, false);
		Event refused = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.Subscribe
				&& vod.toString().equals(e.getData("Topic")), 5000);
		// The later request, vod, is refused with DuplicateEntry, while gbr is still granted.
		assertEquals(Error.Code.DuplicateEntry, refused.getError().getCode());
		assertNotNull(standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.Subscribe
				&& gbr.toString().equals(e.getData("Topic")), 5000));

		// Once gbr is gone, vod subscribes without error. It is then dropped as well, so the
		// shared consumer keeps neither topic.
		assertNull(consumer.unsubscribe(gbr));
		assertNull(consumer.subscribe(vod, DataMode.RealTime, false));
		assertNull(consumer.unsubscribe(vod));
	}

	@Test
	void unknownTopicIsRefused() {
		Topic unknown = new Topic("9009|1|USA|NOPE");
		Error error = consumer.subscribe(unknown, DataMode.RealTime, false);
		assertNotNull(error);
		// An unknown topic fails at once with Access and leaves no subscription behind.
		assertEquals(Error.Code.Access, error.getCode());
		assertFalse(consumer.isSubscribed(unknown));
	}
}
