/*
 * Checks that FEConsumer.Builder.applyConfig copies settings from a JSON file onto the built
 * consumer, and that a path with no file behind it still builds a consumer that keeps the default
 * settings. Each test closes its consumer in a finally block.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FEConsumerConfigTest {
	@TempDir
	Path dir;

	@Test
	void appliesConfigFileSettings() throws Exception {
		Path config = dir.resolve("consumer.json");
		// Every asserted value differs from the default checked in the other test, for example
		// snapshotTimeout 7 against 10 and recoveryTimeout 60 against 900, so a setting that was
		// not applied fails the test.
		Files.writeString(config, "{\"feconsumer\":{\"workers\":2,\"snapshotTimeout\":7,\"snapshotQueueSize\":50,"
				+ "\"recoveryTimeout\":60,\"eventTimeout\":3,\"heartbeatInterval\":2,\"heartbeatTimeout\":6,"
				+ "\"configFilesDirectory\":\"conf\"},\"zmq\":{\"highWatermark\":10}}");

		FEConsumer consumer = FEConsumer.newBuilder().applyConfig(config).build();
		try {
			assertEquals(7, consumer.getSnapshotTimeout());
			assertEquals(50, consumer.getMaximumSnapshotQueueSize());
			assertEquals(60, consumer.getRecoveryTimeout());
			assertEquals(3, consumer.getEventTimeout());
			assertEquals(2, consumer.getHeartbeatInterval());
			assertEquals(6, consumer.getHeartbeatTimeout());
			assertEquals(Path.of("conf"), consumer.getConfigFilesDirectory());
		} finally {
			consumer.close();
		}
	}

	@Test
	void unreadableConfigKeepsDefaults() {
		// Nothing is written at missing.json, so the read fails and build() must still succeed.
		FEConsumer consumer = FEConsumer.newBuilder().applyConfig(dir.resolve("missing.json")).build();
		try {
			assertEquals(10, consumer.getSnapshotTimeout());
			assertEquals(900, consumer.getRecoveryTimeout());
			assertEquals(5, consumer.getEventTimeout());
			assertEquals(5, consumer.getHeartbeatInterval());
			assertEquals(10, consumer.getHeartbeatTimeout());
			assertEquals(Path.of("etc"), consumer.getConfigFilesDirectory());
		} finally {
			consumer.close();
		}
	}
}
