/*
 * Tests time-window recovery through a shared FeedStandIn and logged-in consumer. The Market
 * callback collects streaming messages in market, and the Recovery callback collects replayed
 * messages and their topics. One test streams VOD, takes a window from the seconds of received
 * updates and checks that recovery replays exactly those updates in order. The other asks for a
 * window from an hour ago and expects zero messages.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryTest {
	@TempDir
	static Path dir;
	static FeedStandIn standIn;
	static FEConsumer consumer;
	static final List<MDMessage> market = new CopyOnWriteArrayList<>();
	static final List<MDMessage> recovered = new CopyOnWriteArrayList<>();
	static final List<String> recoveredTopics = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void logIn() throws Exception {
		standIn = new FeedStandIn(dir);
		consumer = standIn.loggedIn();
		consumer.registerDefaultCallback(FEConsumer.DataSource.Market, (topic, msg) -> market.add(msg));
		consumer.registerDefaultCallback(FEConsumer.DataSource.Recovery, (topic, msg) -> {
			recoveredTopics.add(topic.toString());
			recovered.add(msg);
		});
	}

	@AfterAll
	static void close() {
		if (consumer != null)
			consumer.close();
		standIn.close();
	}

	/**
	 * Truncates nanoseconds to whole seconds; for example 2,500,000,000 ns gives 2.
	 */
	static long second(MDMessage msg) {
		return TimeUnit.NANOSECONDS.toSeconds((Long) msg.get("MSG_GENESIS"));
	}

	Event awaitCompletion(Topic topic) {
		return standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.RecoveryComplete
				&& topic.toString().equals(e.getData("Topic")), 5000);
	}

	@Test
	void recoversTheUpdatesOfItsWindow() {
		Topic vod = new Topic("9003|1|GBR|VOD");
		assertNull(consumer.subscribe(vod, DataMode.RealTime, false));
		assertTrue(standIn.dispatchUntil(consumer, () -> market.size() >= 3, 3000));
		// The window runs from the second of the first message to the second of the third, and
		// both ends are included.
		long start = second(market.get(0));
		long end = second(market.get(2));
		// An update from a later second means every update of the window has arrived.
		assertTrue(standIn.dispatchUntil(consumer, () -> second(market.get(market.size() - 1)) > end, 3000));
		// The window starts at the first message ever received, so the expected list is every
		// update up to and including second end. VOLUME values identify the updates.
		List<Object> expected = market.stream().filter(msg -> second(msg) <= end)
				.map(msg -> msg.get("VOLUME")).collect(Collectors.toList());

		assertNull(consumer.recover(vod, start, end, DataMode.RealTime));
		Event done = awaitCompletion(vod);
		assertNotNull(done);
		assertNull(done.getError());
		// The completion's count must equal the number of updates streamed in the window.
		assertEquals(String.valueOf(expected.size()), done.getData("MessageCount"));

		assertTrue(standIn.dispatchUntil(consumer, () -> recovered.size() >= expected.size(), 2000));
		// Same values in the same order as the stream.
		assertEquals(expected, recovered.stream().map(msg -> msg.get("VOLUME")).collect(Collectors.toList()));
		// Every replayed message arrives under vod's topic string.
		assertTrue(recoveredTopics.stream().allMatch(vod.toString()::equals));
	}

	@Test
	void emptyWindowCompletesWithNothing() {
		Topic fds = new Topic("9001|1|USA|FDS");
		// Seconds since the epoch, minus an hour. The 60-second window ends an hour before now, so
		// nothing published in this run falls in it.
		long hourAgo = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - 3600;
		assertNull(consumer.recover(fds, hourAgo - 60, hourAgo, DataMode.RealTime));
		Event done = awaitCompletion(fds);
		assertNotNull(done);
		assertNull(done.getError());
		assertEquals("0", done.getData("MessageCount"));
	}
}
