package com.telsaren.message_lib.md;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Growable byte buffer. Typed getters and setters work at absolute indexes in m_buffer's byte
 * order and are bounded by m_size, not by capacity; only the add methods extend the size.
 */
public class ByteSequence {
	/**
	 * The minimum capacity of a ByteSequence
	 */
	private static final byte MIN_CAPACITY = 10;
	/**
	 * The array of byte-values, of ASCII characters, for translating binary data to
	 * a hex string representation.
	 */
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * The contiguous array of bytes allocated for this ByteSequence. <br>
	 * <br>
	 * Invariants: <br>
	 * m_binary.length >= MIN_CAPACITY
	 */
	private byte[] m_binary;

	/**
	 * View buffer used to read from and write to {@link #m_binary}
	 */
	private ByteBuffer m_buffer;

	/**
	 * The logical size of this ByteSequence, number of bytes which currently
	 * contain data from user. <br>
	 * <br>
	 * Invariants: <br>
	 * m_size <= m_binary.length && m_size >= 0
	 */
	private int m_size;

	/**
	 * Builds a ByteSequence with default capacity of 10 and size of 0.
	 */
	ByteSequence() {
		this(MIN_CAPACITY, ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Builds an ByteSequence with an initial capacity.
	 * 
	 * @param cap the initial capacity of the ByteSequence. Must be >= 0.
	 * @throws IllegalArgumentException if cap < 0
	 */
	ByteSequence(int cap) {
		this(cap, ByteOrder.BIG_ENDIAN);
	}

	/**
	 * Builds an empty ByteSequence with a given byte order
	 * 
	 * @param order the byte order used to interpret bytes stored in the sequence
	 */
	ByteSequence(ByteOrder order) {
		this(0, order);
	}

	/**
	 * Builds an ByteSequence with an initial capacity and byte order
	 * 
	 * @param cap   the initial capacity of the ByteSequence. Must be >= 0.
	 * @throws IllegalArgumentException if cap < 0
	 * @param order the byte order used to interpret bytes stored in the sequence
	 */
	ByteSequence(int cap, ByteOrder order) {
		if (cap < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + cap);
		}
		// Capacity never falls below MIN_CAPACITY: a request for 3 allocates 10 bytes with size 0.
		m_binary = new byte[Math.max(MIN_CAPACITY, cap)];
		m_buffer = ByteBuffer.wrap(m_binary).order(order);
		m_size = 0;
	}

	/**
	 * Builds an ByteSequence holding a copy of the given bytes with a byte order
	 * 
	 * @param bytes 	The bytes to be placed in the created sequence
	 * @param order		The byte order that the byte sequence will be interpreted in
	 */
	ByteSequence(byte[] bytes, ByteOrder order) {
		// Short input is padded with zeros up to MIN_CAPACITY, so 4 bytes give a 10-byte array
		// with size 4. The sequence owns this copy, so later writes to bytes do not reach it.
		m_binary = Arrays.copyOf(bytes, Math.max(MIN_CAPACITY, bytes.length));
		m_buffer = ByteBuffer.wrap(m_binary).order(order);
		m_size = bytes.length;
	}

	/**
	 * Builds an ByteSequence that will contain the rest of the ByteBuffer from it's current position.
	 * 
	 * @param bytes 	The bytes to be placed in the created sequence
	 */
	ByteSequence(ByteBuffer bytes) {
		int start = bytes.arrayOffset() + bytes.position();
		int end = bytes.arrayOffset() + bytes.limit();
		// Reads the backing array directly, so the buffer must be array-backed, and its position
		// is left unchanged. copyOfRange pads past the array end with zeros: position 2 and limit
		// 5 give a 10-byte array with size 3.
		m_binary = Arrays.copyOfRange(bytes.array(), start, Math.max(MIN_CAPACITY + start, end));
		m_buffer = ByteBuffer.wrap(m_binary).order(bytes.order());
		m_size = end - start;
	}

	/**
	 * Builds a deep copy of the other ByteSequence. The other ByteSequence is left
	 * unchanged.
	 * 
	 * @param bs the other ByteSequence
	 */
	ByteSequence(ByteSequence bs) {
		m_size = bs.m_size;
		// The whole capacity is copied, including bytes past m_size, and the byte order is kept.
		m_binary = Arrays.copyOf(bs.m_binary, bs.m_binary.length);
		m_buffer = ByteBuffer.wrap(m_binary).order(bs.m_buffer.order());
	}

	/**
	 * Removes the byte at the specified position. This method does not affect the
	 * capacity.
	 * 
	 * @param index the position of the byte
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range
	 */
	public void remove(int index) {
		remove(index, 1);
	}

	/**
	 * Removes the bytes in the range defined by start and len. This method does not
	 * affect the capacity.
	 * 
	 * @param start the position of the first byte to remove
	 * @param len   the number of bytes to remove
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range
	 */
	public void remove(int start, int len) {
		// len must be at least 1, so removing zero bytes throws rather than doing nothing.
		if ((start < 0) || (len < 1) || (m_size < (start + len))) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + start + "-" + (start + len));
		}

		// Nothing shifts when the range ends at m_size. Bytes past the new size keep their old
		// values, but the bounds checks put them out of reach.
		if (m_size - (start + len) > 0) {
			System.arraycopy(m_binary, start + len, m_binary, start, m_size - (start + len));
		}

		m_size -= len;
	}

	/**
	 * Removes all bytes in the sequence and resets the capacity to the minimum.
	 */
	public void clear() {
		// A fresh array replaces the old one, so buffers returned earlier by getBuffer keep the
		// old contents. The byte order is kept.
		m_binary = new byte[MIN_CAPACITY];
		m_buffer = ByteBuffer.wrap(m_binary).order(m_buffer.order());
		m_size = 0;
	}

	/**
	 * Sets capacity of the byte sequence. If the new capacity is less than the size,
	 * the size is truncated to it.
	 * 
	 * @param cap the new capacity of the byte sequence. Must be >= 0.
	 * @throws IllegalArgumentException if cap < 0
	 */
	public void setCapacity(int cap) {
		if (cap < 0) {
			throw new IllegalArgumentException("Illegal Capacity: " + cap);
		}

		if (cap > m_binary.length) {
			ensureAdditionalCapacity(cap - m_size);
		} else if (cap < m_binary.length) {
			// Shrinking truncates the size first, and the array never goes below MIN_CAPACITY.
			// With length 20, size 15 and cap 5, the size becomes 5 and the length 10.
			m_size = Math.min(m_size, cap);
			m_binary = Arrays.copyOf(m_binary, Math.max(cap, MIN_CAPACITY));
			m_buffer = ByteBuffer.wrap(m_binary).order(m_buffer.order());
		}
	}

	/**
	 * Returns a copy of this ByteSequence as an byte[] array. The byte array will have a
	 * length equal to {@link #size()}. Any unused capacity will be discarded.
	 * 
	 * @return the byte sequence as a byte[] array
	 */
	public byte[] toArray() {
		// Returns a copy, so callers cannot change this sequence through it.
		return Arrays.copyOf(m_binary, m_size);
	}

	/**
	 * Returns a copy of the part of this ByteSequence beginning at the given index
	 * and proceeding for len bytes.
	 * 
	 * @param start the beginning position of the subarray.
	 * @param len   the number of bytes to be returned into the subarray.
	 * @return the subarray as a byte[] array
	 */
	public byte[] subArray(int start, int len) {
		if ((start < 0) || (len < 1) || (m_size < (start + len))) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + start + "-" + (start + len));
		}
		return Arrays.copyOfRange(m_binary, start, start + len);
	}

	/**
	 * Returns the number of valid bytes in this ByteSequence.
	 * 
	 * @return the size of the byte sequence
	 */
	public int size() {
		return m_size;
	}

	/**
	 * Returns a hex String of the bytes inside this ByteSequence.
	 * 
	 * @return the String format of the binary data
	 */
	@Override
	public String toString() {
		// Each byte takes three characters. Bytes 0x0A and 0xFF give "[ 0A FF ]", and an empty
		// sequence gives "[ ]".
		char[] hex = new char[size() * 3];
		for (int j = 0; j < size(); j++) {
			// Masking with 0xFF stops sign extension of negative bytes: (byte) -1 becomes 255 and
			// prints as FF.
			int v = m_binary[j] & 0xFF;
			hex[j * 3] = HEX_ARRAY[v >>> 4];
			hex[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			hex[j * 3 + 2] = ' ';
		}
		String s = new String(hex);
		return "[ " + s + "]";
	}

	/**
	 * Returns the byte value in the given position.
	 * 
	 * @param index the position of the byte.
	 * @return the value of the byte
	 * @throws ArrayIndexOutOfBoundsException if index >= size() or index < 0
	 */
	public byte get(int index) {
		// A negative index passes this check, but the array access that follows still throws
		// ArrayIndexOutOfBoundsException.
		if (m_size < index + 1) {
			throw new ArrayIndexOutOfBoundsException("Size: " + m_size + ", Index: " + index);
		}
		return m_binary[index];
	}

	/**
	 * Returns a byte buffer corresponding to the region defined by index and len
	 * 
	 * @param index The position to read from.
	 * @param len   The number of bytes to read
	 * @return The byte buffer pointing to the requeted region
	 */
	public ByteBuffer getBuffer(int index, int len) {
		if ((index < 0) || (len < 1) || (m_size < (index + len))) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + len));
		}
		// The returned buffer shares m_binary, so writes through it change this sequence, and its
		// position is index rather than 0. It stops tracking this sequence after any reallocation
		// by add, setCapacity or clear.
		return ByteBuffer.wrap(m_binary, index, len).order(m_buffer.order());
	}

	/**
	 * Retrieves the integer value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to read from.
	 * @return The integer value at the specified index of this ByteSequence.
	 * @throws ArrayIndexOutOfBoundsException if index + 4 > size().
	 */
	public int getInt(int index) {
		// A negative index passes this check and is then rejected by ByteBuffer with
		// IndexOutOfBoundsException. The absolute get leaves m_buffer's position unchanged.
		if (m_size < index + 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 4));
		}

		return m_buffer.getInt(index);
	}

	/**
	 * Retrieves the float value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to read from.
	 * @return The float value at the specified index of this ByteSequence.
	 * @throws ArrayIndexOutOfBoundsException if index + 4 > size().
	 */
	public float getFloat(int index) {
		if (m_size < index + 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 4));
		}

		return m_buffer.getFloat(index);
	}

	/**
	 * Retrieves the short value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to read from.
	 * @return The short value at the specified index of this ByteSequence.
	 * @throws ArrayIndexOutOfBoundsException if index + 2 > size().
	 */
	public short getShort(int index) {
		if (m_size < index + 2) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 2));
		}

		return m_buffer.getShort(index);
	}
	
	/**
	 * Retrieves the long value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to read from.
	 * @return The long value at the specified index of this ByteSequence.
	 * @throws ArrayIndexOutOfBoundsException if index + 8 > size().
	 */
	public long getLong(int index) {
		if (m_size < index + 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 8));
		}

		return m_buffer.getLong(index);
	}

	/**
	 * Retrieves the double value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to read from.
	 * @return The double value at the specified index of this ByteSequence.
	 * @throws ArrayIndexOutOfBoundsException if index + 8 > size().
	 */
	public double getDouble(int index) {
		if (m_size < index + 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 8));
		}

		return m_buffer.getDouble(index);
	}

	/**
	 * Sets the byte value in a given position.
	 * 
	 * @param index the position of the byte.
	 * @param data  the byte value to be set
	 * @throws ArrayIndexOutOfBoundsException if index >= size() or index < 0
	 */
	public void set(int index, byte data) {
		if (m_size < index + 1) {
			throw new ArrayIndexOutOfBoundsException("Size: " + m_size + ", Index: " + index);
		}

		m_binary[index] = data;
	}

	/**
	 * Sets the bytes starting at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The bytes to set at the index in the ByteSequence
	 * @throws ArrayIndexOutOfBoundsException if index < 0 or index + data.length >
	 *                                        size().
	 */
	public void set(int index, byte[] data) {
		// An empty data array passes for any index from 0 to size().
		if ((index < 0) || (m_size < (index + data.length))) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + data.length));
		}

		System.arraycopy(data, 0, m_binary, index, data.length);
	}

	/**
	 * Sets the integer value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The data to set
	 * @throws ArrayIndexOutOfBoundsException if index + 4 > size().
	 */
	public void setInt(int index, int data) {
		if (m_size < index + 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 4));
		}

		m_buffer.putInt(index, data);
	}

	/**
	 * Sets the float value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The data to set
	 * @throws ArrayIndexOutOfBoundsException if index + 4 > size().
	 */
	public void setFloat(int index, float data) {
		if (m_size < index + 4) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 4));
		}

		m_buffer.putFloat(index, data);
	}
	
	/**
	 * Sets the short value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The data to set.
	 * @throws ArrayIndexOutOfBoundsException if index + 2 > size().
	 */
	public void setShort(int index, short data) {
		if (m_size < index + 2) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 2));
		}

		m_buffer.putShort(index, data);
	}

	/**
	 * Sets the long value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The data to set
	 * @throws ArrayIndexOutOfBoundsException if index + 8 > size().
	 */
	public void setLong(int index, long data) {
		if (m_size < index + 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 8));
		}

		m_buffer.putLong(index, data);
	}

	/**
	 * Sets the double value at the specified index of this ByteSequence.
	 * 
	 * @param index The index to write to.
	 * @param data  The data to set
	 * @throws ArrayIndexOutOfBoundsException if index + 8 > size().
	 */
	public void setDouble(int index, double data) {
		if (m_size < index + 8) {
			throw new ArrayIndexOutOfBoundsException(
					"Size: " + m_size + ", Index range: " + index + "-" + (index + 8));
		}

		m_buffer.putDouble(index, data);
	}

	/**
	 * Adds a byte to the end of the sequence. If size = capacity, then capacity is
	 * increased by a factor of 1.5.
	 * 
	 * @param b the byte value to be added
	 */
	public void add(byte b) {
		ensureAdditionalCapacity(1);
		// Capacity is ensured first so that m_size indexes a slot inside the array.
		m_binary[m_size++] = b;
	}

	/**
	 * Adds bytes to the end of the sequence. If the capacity is not large enough,
	 * then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param b The data to add to the sequence
	 */
	public void add(byte[] b) {
		ensureAdditionalCapacity(b.length);
		System.arraycopy(b, 0, m_binary, m_size, b.length);
		m_size += b.length;
	}

	/**
	 * Adds an integer to the end of the sequence. If the capacity is not large
	 * enough, then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param data The data to add to the sequence
	 */
	public void addInt(int data) {
		ensureAdditionalCapacity(4);
		// m_buffer is read after ensureAdditionalCapacity, which may have rewrapped it around a
		// larger array. The value goes at the old size, and then the size advances.
		m_buffer.putInt(m_size, data);
		m_size += 4;
	}

	/**
	 * Adds a float to the end of the sequence. If the capacity is not large
	 * enough, then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param data The data to add to the sequence
	 */
	public void addFloat(float data) {
		ensureAdditionalCapacity(4);
		m_buffer.putFloat(m_size, data);
		m_size += 4;
	}
	
	/**
	 * Adds a short to the end of the sequence. If the capacity is not large
	 * enough, then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param data The data to add to the sequence
	 */
	public void addShort(short data) {
		ensureAdditionalCapacity(2);
		m_buffer.putShort(m_size, data);
		m_size += 2;
	}

	/**
	 * Adds a long to the end of the sequence. If the capacity is not large
	 * enough, then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param data The data to add to the sequence
	 */
	public void addLong(long data) {
		ensureAdditionalCapacity(8);
		m_buffer.putLong(m_size, data);
		m_size += 8;
	}

	/**
	 * Adds a double to the end of the sequence. If the capacity is not large
	 * enough, then capacity is increased by at least a factor of 1.5.
	 * 
	 * @param data The data to add to the sequence
	 */
	public void addDouble( double data) {
		ensureAdditionalCapacity( 8);
		m_buffer.putDouble( m_size, data);
		m_size += 8;
	}

	/**
	 * Reallocates byte sequence to ensure that at least the specified minimum
	 * capacity is allocated.
	 * 
	 * @param addl the minimum additional capacity needed
	 */
	private void ensureAdditionalCapacity(int addl) {
		int oldCap = m_binary.length;
		int requiredCap = m_size + addl;

		if (oldCap >= requiredCap) {
			return;
		}

		// Grows by half, so 10 becomes 15. If that is still short, the exact requirement wins:
		// size 9 plus 20 bytes needs 29, so 29 bytes are allocated.
		int capacity = oldCap + (oldCap >> 1);
		capacity = Math.max(capacity, requiredCap);

		m_binary = Arrays.copyOf(m_binary, capacity);
		// Rewrapping keeps the byte order. Views returned earlier by getBuffer still point at the
		// old array.
		m_buffer = ByteBuffer.wrap(m_binary).order(m_buffer.order());
	}
}
