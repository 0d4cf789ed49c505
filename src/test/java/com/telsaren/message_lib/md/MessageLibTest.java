package com.telsaren.message_lib.md;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageLibTest {
	static final short VOLUME = 7;
	static final short CURRENCY = 8;

	@Test
	void stringsTakeTheirUtf8Size() {
		MintMessage msg = new MintMessage();
		assertTrue(msg.addString(CURRENCY, "ab"));
		assertTrue(msg.addInt(VOLUME, 5));
		assertTrue(msg.updateString(CURRENCY, "\u00e9a"));
		assertEquals("\u00e9a", msg.getString(CURRENCY));
		assertEquals(5, msg.getInt(VOLUME));

		MintMessage added = new MintMessage();
		assertTrue(added.addString(CURRENCY, "\u20ac"));
		assertEquals("\u20ac", added.getString(CURRENCY));
	}
}
