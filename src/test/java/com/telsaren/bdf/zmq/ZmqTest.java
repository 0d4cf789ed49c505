package com.telsaren.bdf.zmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

class ZmqTest {
	private final List<String> timedOut = new CopyOnWriteArrayList<>();

	/** A request channel that records the descriptor of each timed out request. */
	private ZSubRequestChannel channel(ZContext context, String name) {
		ZMQ.Socket dealer = context.createSocket(SocketType.DEALER);
		// A channel that stopped polling fails its next request instead of hanging the test.
		dealer.setReceiveTimeOut(5000);
		return new ZSubRequestChannel(context, new ZMonitoredSocketOptions(), dealer, name) {
			@Override
			protected void handleSubscriptionMessage(ZMsg msg) {
			}

			@Override
			protected void handleRequestTimeout(String subTopic, Request req) {
				timedOut.add(req.getDescriptor());
			}
		};
	}

	@Test
	void secondRequestOnTopicReplacesFirst() throws Exception {
		ZContext context = new ZContext();
		ZSubRequestChannel channel = channel(context, "Requests");
		UUID first = UUID.randomUUID();
		UUID second = UUID.randomUUID();
		// The first request's timeout does not end the active second one.
		assertTrue(channel.request(first, "first", "A", 200));
		channel.activatePendingRequest(first);
		assertTrue(channel.request(second, "second", "A", 5000));
		channel.activatePendingRequest(second);
		// Both made before either is activated: activating the first does not time the second.
		UUID third = UUID.randomUUID();
		UUID fourth = UUID.randomUUID();
		assertTrue(channel.request(third, "third", "B", 200));
		assertTrue(channel.request(fourth, "fourth", "B", 5000));
		channel.activatePendingRequest(third);
		channel.activatePendingRequest(fourth);
		Thread.sleep(1000);
		assertTrue(channel.request(UUID.randomUUID(), "fifth", "C", 0), "the channel stopped polling");
		assertEquals(List.of(), timedOut);
		channel.stop();
		context.close();
	}

	@Test
	void routerFailsToStartAndStopKeepsInterrupt() {
		ZContext context = new ZContext();
		ZSubRequestChannel channel = channel(context, "Twice");
		// The second router cannot bind the first one's address.
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertThrows(IllegalStateException.class, () -> channel(context, "Twice")));

		Thread.currentThread().interrupt();
		channel.stop();
		assertTrue(Thread.interrupted(), "stop lost the interrupt");
		channel.stop();
		context.close();
	}
}
