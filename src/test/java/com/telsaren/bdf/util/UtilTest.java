/*
 * Three unit tests. DHKeyExchange must hold no secret after a peer key it cannot decode.
 * NotifyQueue.drainFrom must notify the receiving queue from a daemon thread. LatencyTracker must
 * keep reporting while many descriptors are registered.
 */
package com.telsaren.bdf.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.Test;

class UtilTest {
	@Test
	void peerKeyThatCannotBeDecodedLeavesNoSecret() {
		DHKeyExchange exchange = new DHKeyExchange("secp521r1");
		for (String key : new String[] { "not hex", "04" + "00".repeat(132) }) {
			// Each key must neither throw from setPeerKey nor yield a secret afterwards. The key
			// is also the failure message.
			assertDoesNotThrow(() -> exchange.setPeerKey(key), key);
			assertNull(exchange.deriveSecret(), key);
		}
	}

	@Test
	void drainedInElementsAreNotifiedOnTimeoutByADaemonThread() throws Exception {
		CompletableFuture<Boolean> notifiedOnDaemon = new CompletableFuture<>();
		// Its readyToProcess does nothing, so only to's notification can complete the future.
		NotifyQueue<String> from = new NotifyQueue<>(60000, 100) {
			@Override
			protected void readyToProcess() {}
		};
		NotifyQueue<String> to = new NotifyQueue<>(50, 100) {
			@Override
			protected void readyToProcess() {
				notifiedOnDaemon.complete(Thread.currentThread().isDaemon());
			}
		};
		from.add("a");
		to.drainFrom(from);
		assertTrue(notifiedOnDaemon.get(2, TimeUnit.SECONDS));
	}

	@Test
	void latenciesKeepBeingReportedWhileDescriptorsAreRegistered() throws Exception {
		AtomicInteger reports = new AtomicInteger();
		LatencyTracker tracker = new LatencyTracker() {
			@Override
			protected void processLatencies() {
				// Keeps the real processing and counts each run.
				super.processLatencies();
				reports.incrementAndGet();
			}
		};
		// Silences the tracker's logger for the test; the finally block sets it back to INFO.
		Configurator.setLevel(LatencyTracker.class.getName(), Level.OFF);
		try {
			tracker.start(1);
			// 20000 distinct descriptors, all under one stage.
			for (int i = 0; i < 20000; i++)
				tracker.registerLatency("Stage", "Descriptor " + i);
			// Reports must keep coming after registration ends, so the count has to grow within
			// 100 ms.
			int before = reports.get();
			Thread.sleep(100);
			assertTrue(reports.get() > before, "reports stopped");
		} finally {
			tracker.stop();
			Configurator.setLevel(LatencyTracker.class.getName(), Level.INFO);
		}
	}
}
