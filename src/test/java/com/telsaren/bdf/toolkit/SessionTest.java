package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionTest {
	@TempDir
	Path dir;

	@Test
	void logsInRequestsFilesAndDisconnects() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			FEConsumer consumer = standIn.loggedIn();
			try {
				assertTrue(consumer.isLoggedIn());
				assertNotNull(standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.RequestFile, 5000));
				String served = Files.readString(Path.of("stubs/config/field_map.txt"));
				assertEquals(served, Files.readString(dir.resolve("field_map.txt")));
				assertEquals(served, consumer.requestFile("field_map.txt"));
				assertNull(consumer.requestFile("nosuch.txt"));

				assertNull(consumer.disconnect());
				assertFalse(consumer.isAuthenticated());
			} finally {
				consumer.close();
			}
		}
	}

	@Test
	void wrongKeyIsRefused() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			standIn.writeKey("ff".repeat(32));
			FEConsumer consumer = standIn.builder().build();
			try {
				Error error = standIn.authenticate(consumer);
				assertNotNull(error);
				assertFalse(consumer.isAuthenticated());
			} finally {
				consumer.close();
			}
		}
	}
}
