/*
 * Unit tests for MintMessage and its neighbours. They cover replacing a string with one of a
 * different UTF-8 size, a field id the field map does not know, setBinary replacing all content,
 * and ByteSequence built from a sliced buffer.
 */
package com.telsaren.message_lib.md;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class MessageLibTest {
	static final short VOLUME = 7;
	static final short CURRENCY = 8;
	static final short UNKNOWN = 99;

	@Test
	void stringsTakeTheirUtf8Size() {
		MintMessage msg = new MintMessage();
		assertTrue(msg.addString(CURRENCY, "ab"));
		assertTrue(msg.addInt(VOLUME, 5));
		assertTrue(msg.updateString(CURRENCY, "\u00e9a"));
		assertEquals("\u00e9a", msg.getString(CURRENCY));
		assertEquals(5, msg.getInt(VOLUME));

		MintMessage added = new MintMessage();
		// One char but 3 UTF-8 bytes, so the stored size is the encoded length, not the char
		// count.
		assertTrue(added.addString(CURRENCY, "\u20ac"));
		assertEquals("\u20ac", added.getString(CURRENCY));
	}

	@Test
	void fieldUnknownToTheMapReadsAsNull() {
		MDMessage msg = MessageGenerator.createFromBytes(new byte[] {6, UNKNOWN, 0, 1, 42});
		// Such a field reads as null, and updating it returns false.
		assertNull(msg.get(UNKNOWN));
		assertFalse(msg.getField(UNKNOWN).update(1));
	}

	@Test
	void setBinaryForgetsTheOldFields() {
		MintMessage msg = new MintMessage();
		msg.addInt(VOLUME, 5);
		MintMessage other = new MintMessage();
		other.addString(CURRENCY, "USD");

		// Loading other's bytes drops VOLUME, so no old field survives.
		msg.setBinary(other.getBinary());
		assertFalse(msg.exists(VOLUME));
		assertEquals("USD", msg.getString(CURRENCY));
	}

	@Test
	void sequenceFromSlicedBufferCopiesTheSlice() {
		// wrap with offset 2 and then slice gives a buffer whose position 0 is the 3. ByteSequence
		// must copy from the slice's own start, giving {3, 4}.
		ByteBuffer slice = ByteBuffer.wrap(new byte[] {1, 2, 3, 4}, 2, 2).slice();
		assertArrayEquals(new byte[] {3, 4}, new ByteSequence(slice).toArray());
	}
}
