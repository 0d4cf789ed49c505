/*
 * Tests FEConsumer sessions against a FeedStandIn: login with file requests and disconnect,
 * closing the connection after a malformed reply, and refusal of a wrong key. For the malformed
 * reply, a relay ServerSocket sits in front of the FeedStandIn's seed port. malformedReply
 * forwards a set number of request/reply exchanges, answers the next request with "{]}" and
 * reports whether the client then closed that socket. readObject frames each message by reading up
 * to its first '}'.
 */
package com.telsaren.bdf.toolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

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
				// Logging in is expected to request a file, which shows as a RequestFile event.
				assertNotNull(standIn.awaitEvent(consumer, e -> e.getCause() == Event.Cause.RequestFile, 5000));
				// The file written into dir must match the copy under stubs/config byte for byte
				// as text.
				String served = Files.readString(Path.of("stubs/config/field_map.txt"));
				assertEquals(served, Files.readString(dir.resolve("field_map.txt")));
				assertEquals(served, consumer.requestFile("field_map.txt"));
				// A name the server does not have gives null rather than content.
				assertNull(consumer.requestFile("nosuch.txt"));

				assertNull(consumer.disconnect());
				// After a successful disconnect the consumer is no longer authenticated.
				assertFalse(consumer.isAuthenticated());
			} finally {
				consumer.close();
			}
		}
	}

	@Test
	void malformedReplyClosesTheConnection() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir);
				ServerSocket seed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Built but not logged in, so the authenticate calls below make the first connection.
			FEConsumer consumer = standIn.builder().build();
			try {
				// First the endpoint lookup gets the malformed reply, then the login handshake
				// that follows a lookup passed on to the stand-in.
				for (int passedOn = 0; passedOn <= 1; passedOn++) {
					// passedOn 0 breaks the first exchange; passedOn 1 forwards one exchange and
					// then breaks the next.
					CompletableFuture<Boolean> closed = malformedReply(seed, standIn.settings.seedPort, passedOn);
					// The malformed reply must make authenticate return an error.
					assertNotNull(consumer.authenticate(new InetSocketAddress(seed.getInetAddress(), seed.getLocalPort()),
							new FDSOTP(new FDSUser("U-S"), standIn.settings.keyId, dir)));
					// get waits for the relay. The 3000 ms read timeout on its socket keeps that
					// wait bounded.
					assertTrue(closed.get(), "the connection is left open");
				}
			} finally {
				consumer.close();
			}
		}
	}

	/**
	 * Passes the first connections at the seed on to the stand-in's seed, then answers one request
	 * with a malformed reply; completes with whether the client then closed that connection.
	 */
	private static CompletableFuture<Boolean> malformedReply(ServerSocket seed, int standInPort, int passedOn) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				for (int i = 0; i < passedOn; i++) {
					// Forwards one request object to the FeedStandIn and one reply back. Both
					// sockets close before the next accept.
					try (Socket client = seed.accept(); Socket server = new Socket(seed.getInetAddress(), standInPort)) {
						server.getOutputStream().write(readObject(client.getInputStream()));
						client.getOutputStream().write(readObject(server.getInputStream()));
					}
				}
				try (Socket client = seed.accept()) {
					// If the client leaves the socket open, read times out with an IOException and
					// the result is false.
					client.setSoTimeout(3000);
					readObject(client.getInputStream());
					client.getOutputStream().write("{]}".getBytes());
					// -1 means the client closed its side after the bad reply.
					return client.getInputStream().read() == -1;
				}
			} catch (IOException e) {
				return false;
			}
		});
	}

	private static byte[] readObject(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int ch;
		// Reads byte by byte and stops at the first '}' or end of stream, so it assumes the first
		// '}' ends the message.
		while ((ch = in.read()) != -1 && ch != '}')
			data.write(ch);
		// The '}' that ended the loop is not written by it, so it is appended here; at end of
		// stream one is appended too.
		data.write('}');
		return data.toByteArray();
	}

	@Test
	void wrongKeyIsRefused() throws Exception {
		try (FeedStandIn standIn = new FeedStandIn(dir)) {
			// 64 hex digits, different from the key the FeedStandIn server holds.
			standIn.writeKey("ff".repeat(32));
			FEConsumer consumer = standIn.builder().build();
			try {
				// Authenticating with that key must return an error and leave the consumer
				// unauthenticated.
				Error error = standIn.authenticate(consumer);
				assertNotNull(error);
				assertFalse(consumer.isAuthenticated());
			} finally {
				consumer.close();
			}
		}
	}
}
