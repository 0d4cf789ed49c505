/*
 * Exercises per-topic and default callbacks, dispatch filtered by source and topic, the event
 * callback, asynchronous subscribe and latency logging. All tests share one FeedStandIn and one
 * logged-in consumer, both created once in logIn. Market messages for a topic with no Market
 * callback of its own reach the default callback, which records their topic strings in byDefault.
 * unsubscribeAll runs after each test, so the next test starts with none of the three topics
 * subscribed. Tests wait by dispatching in loops bounded by a deadline.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaren.bdf.toolkit.FEConsumer.DataMode;
import com.telsaren.bdf.toolkit.FEConsumer.DataSource;
import com.telsaren.bdf.util.LatencyTracker;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {
	@TempDir
	static Path dir;
	static FeedStandIn standIn;
	static FEConsumer consumer;
	/**
	 * The public constructor formats the string first, so this topic's toString is
	 * "9001|1|USA|FDS|"; callbacks compare against that form.
	 */
	static final Topic FDS = new Topic("9001|1|USA|FDS");
	static final Topic MSFT = new Topic("9002|1|USA|MSFT");
	static final Topic VOD = new Topic("9003|1|GBR|VOD");
	/**
	 * Shared by every test; the dispatch filtering test clears it before checking that nothing
	 * reached it.
	 */
	static final List<String> byDefault = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void logIn() throws Exception {
		standIn = new FeedStandIn(dir);
		consumer = standIn.loggedIn();
		consumer.registerDefaultCallback(DataSource.Market, (topic, msg) -> byDefault.add(topic.toString()));
	}

	@AfterEach
	void unsubscribeAll() {
		// Only topics still subscribed are unsubscribed, and a null result means the unsubscribe
		// returned no Error.
		for (Topic topic : List.of(FDS, MSFT, VOD)) {
			if (consumer.isSubscribed(topic))
				assertNull(consumer.unsubscribe(topic));
		}
	}

	@AfterAll
	static void close() {
		// consumer stays null if loggedIn threw during logIn.
		if (consumer != null)
			consumer.close();
		standIn.close();
	}

	@Test
	void topicCallbackGetsOnlyItsTopicUntilUnregistered() {
		List<Object> closures = new CopyOnWriteArrayList<>();
		List<String> byTopic = new CopyOnWriteArrayList<>();
		Object closure = new Object();
		// The three-argument form hands the registered closure back on every call, which is
		// checked below by identity.
		assertNull(consumer.registerCallback(FDS, DataSource.Market, (topic, msg, c) -> {
			byTopic.add(topic.toString());
			closures.add(c);
		}, closure));
		// A second callback for the same topic and source is refused with an Error rather than
		// replacing the first.
		assertNotNull(consumer.registerCallback(FDS, DataSource.Market, (topic, msg) -> { }),
				"a second callback for the same prefix and source");

		assertNull(consumer.subscribe(FDS, DataMode.RealTime, false));
		assertNull(consumer.subscribe(MSFT, DataMode.RealTime, false));
		// MSFT has no callback of its own, so it must show up in byDefault while FDS goes only to
		// byTopic.
		assertTrue(standIn.dispatchUntil(consumer, () -> byTopic.size() >= 2 && byDefault.contains(MSFT.toString()), 3000));
		assertTrue(byTopic.stream().allMatch(FDS.toString()::equals));
		assertTrue(closures.stream().allMatch(c -> c == closure));
		assertTrue(byDefault.stream().noneMatch(FDS.toString()::equals));

		assertNull(consumer.unregisterCallback(FDS, DataSource.Market));
		// A second unregister for the same topic and source finds nothing and returns NotFound.
		assertEquals(Error.Code.NotFound, consumer.unregisterCallback(FDS, DataSource.Market).getCode());
		// One dispatch runs before the count is taken, so anything already queued is handled
		// first; after that byTopic must not grow while FDS updates reach the default callback.
		consumer.dispatch();
		int before = byTopic.size();
		assertTrue(standIn.dispatchUntil(consumer, () -> byDefault.contains(FDS.toString()), 3000));
		assertEquals(before, byTopic.size());
	}

	@Test
	void dispatchFiltersByTopicAndSourceAndWaitsOutItsTimeout() {
		List<String> market = new CopyOnWriteArrayList<>();
		List<String> snapshots = new CopyOnWriteArrayList<>();
		assertNull(consumer.registerCallback(VOD, DataSource.Market, (topic, msg) -> market.add(topic.toString())));
		assertNull(consumer.registerCallback(VOD, DataSource.ODSnapshot, (topic, msg) -> snapshots.add(topic.toString())));
		assertNull(consumer.subscribe(VOD, DataMode.RealTime, false));
		assertNull(consumer.subscribe(MSFT, DataMode.RealTime, false));
		assertNull(consumer.requestSnapshot(VOD, DataMode.RealTime));
		byDefault.clear();

		// Long enough for streaming updates of both topics to be queued as well.
		long queued = System.currentTimeMillis() + 600;
		// Every loop in this test stops by this deadline, 3000 ms after the queueing window.
		long end = queued + 3000;
		// Keeps going past the first snapshot until the window ends, passing only the ODSnapshot
		// source and only VOD.
		while ((snapshots.isEmpty() || System.currentTimeMillis() < queued) && System.currentTimeMillis() < end)
			consumer.dispatch(new DispatchOptions(List.of(DataSource.ODSnapshot), List.of(VOD)));
		assertTrue(market.isEmpty(), "only the snapshot source was dispatched");
		// Exactly one snapshot for VOD, and none of the queued market data was handed out.
		assertEquals(List.of(VOD.toString()), snapshots);

		// Filtering by topic alone lets VOD market updates through while MSFT stays queued.
		while (market.isEmpty() && System.currentTimeMillis() < end)
			consumer.dispatch(new DispatchOptions(VOD));
		assertTrue(market.size() >= 1);
		assertTrue(byDefault.isEmpty(), "other topics stay queued");

		// Stops streaming early; the dispatch for 500 ms with a condition that never holds then
		// drains what is left.
		unsubscribeAll();
		standIn.dispatchUntil(consumer, () -> false, 500);
		long start = System.currentTimeMillis();
		// With an empty queue the call must block for the full 300 ms timeout before returning.
		consumer.dispatch(new DispatchOptions(300));
		assertTrue(System.currentTimeMillis() - start >= 300, "nothing queued, so it waits out its timeout");
	}

	@Test
	void unregisteringOneSourceKeepsTheOtherDispatched() throws InterruptedException {
		List<String> market = new CopyOnWriteArrayList<>();
		assertNull(consumer.registerCallback(MSFT, DataSource.Market, (topic, msg) -> market.add(topic.toString())));
		assertNull(consumer.registerCallback(MSFT, DataSource.ODSnapshot, (topic, msg) -> { }));
		assertNull(consumer.requestSnapshot(MSFT, DataMode.RealTime));
		Thread.sleep(300); // the snapshot reaches its source's bucket and stays there undispatched
		// Unregistered while its snapshot is still queued; the Market callback for the same topic
		// must keep working.
		assertNull(consumer.unregisterCallback(MSFT, DataSource.ODSnapshot));

		assertNull(consumer.subscribe(MSFT, DataMode.RealTime, false));
		assertTrue(standIn.dispatchUntil(consumer, () -> market.size() >= 3, 3000));
		assertNull(consumer.unregisterCallback(MSFT, DataSource.Market));
	}

	@Test
	void eventCallbackThatThrowsDoesNotStopLaterEvents() {
		List<Event> seen = new CopyOnWriteArrayList<>();
		// The callback throws every time, yet it must still be called for both subscribe events.
		consumer.setEventCallback(e -> {
			seen.add(e);
			throw new IllegalStateException("thrown by the application");
		});
		try {
			consumer.subscribeAsync(MSFT, DataMode.RealTime, false);
			consumer.subscribeAsync(VOD, DataMode.RealTime, false);
			assertTrue(standIn.dispatchUntil(consumer, () -> seen.size() >= 2, 5000));
		} finally {
			consumer.setEventCallback(standIn.events::add);
		}
	}

	@Test
	void asyncSubscribeReportsThroughTheEventCallback() {
		Topic unknown = new Topic("9009|1|USA|NOPE");
		consumer.subscribeAsync(MSFT, DataMode.RealTime, false);
		consumer.subscribeAsync(unknown, DataMode.RealTime, false);
		// Events are matched on the Subscribe cause and on the formatted topic string stored under
		// "Topic".
		Event subscribed = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.Subscribe
				&& MSFT.toString().equals(e.getData("Topic")), 5000);
		assertNotNull(subscribed);
		assertNull(subscribed.getError());
		Event refused = standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.Subscribe
				&& unknown.toString().equals(e.getData("Topic")), 5000);
		assertNotNull(refused);
		assertEquals(Error.Code.Access, refused.getError().getCode());
	}

	@Test
	void latencyTrackingLogsStatistics() {
		StringWriter log = new StringWriter();
		// Captures what LatencyTracker logs by attaching a WriterAppender directly to its logger.
		WriterAppender appender = WriterAppender.newBuilder().setName("latency").setTarget(log).build();
		appender.start();
		Logger logger = (Logger) LogManager.getLogger(LatencyTracker.class);
		logger.addAppender(appender);
		try {
			consumer.enableLatencyTracking(100);
			standIn.dispatchUntil(consumer, () -> log.toString().contains("Latencies (ms)"), 2000);
			consumer.disableLatencyTracking();
			assertTrue(log.toString().contains("Latencies (ms)"));
			String logged = log.toString();
			// Dispatching for 300 ms after disabling must add nothing to the captured log.
			standIn.dispatchUntil(consumer, () -> false, 300);
			assertEquals(logged, log.toString(), "no statistics once disabled");
		} finally {
			// Detached in finally so the appender cannot outlive this test.
			logger.removeAppender(appender);
		}
	}
}
