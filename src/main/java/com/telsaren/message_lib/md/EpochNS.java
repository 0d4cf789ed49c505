package com.telsaren.message_lib.md;

/**
 * Nanoseconds since epoch start, held in one signed long.
 */
public class EpochNS {
	/**
	 * The multiplier from second to nanoseconds
	 */
	private static final int SECONDS_TO_NANO_MULT = 1000000000;
	/**
	 * The multiplier from millisecond to nanoseconds
	 */
	private static final int MSECONDS_TO_NANO_MULT = 1000000;
	/**
	 * The multiplier from microsecond to nanoseconds
	 */
	private static final int USECONDS_TO_NANO_MULT = 1000;

	/**
	 * The number of nanoseconds since epoch start
	 */
	private long m_epochns;

	public EpochNS() {
		m_epochns = 0;
	}

	/**
	 * Constructs an EpochNS value with the number of nanoseconds since epoch start
	 * 
	 * @param ns The number of nanoseconds since epoch start
	 */
	public EpochNS(long ns) {
		m_epochns = ns;
	}

	/**
	 * Gets the number of nanoseconds since epoch start
	 * 
	 * @return The number of nanoseconds since epoch start
	 */
	public long get() {
		return m_epochns;
	}

	/**
	 * Gets the number of seconds since epoch start
	 * 
	 * @return The number of seconds since epoch start
	 */
	public long getSec() {
		// Integer division truncates toward zero: 1999999999 ns gives 1 second, and -1 ns gives 0.
		return m_epochns / SECONDS_TO_NANO_MULT;
	}

	/**
	 * Gets the number of milliseconds since epoch start
	 * 
	 * @return The number of milliseconds since epoch start
	 */
	public long getMilliSec() {
		return m_epochns / MSECONDS_TO_NANO_MULT;
	}

	/**
	 * Gets the number of microseconds since epoch start
	 * 
	 * @return The number of microseconds since epoch start
	 */
	public long getMicroSec() {
		return m_epochns / USECONDS_TO_NANO_MULT;
	}

	/**
	 * Sets the number of nanoseconds from epoch start
	 * 
	 * @param ns  The number of nanoseconds from epoch start
	 */
	public void set(long ns) {
		m_epochns = ns;
	}

	/**
	 * Sets the number of seconds from epoch start
	 * 
	 * @param s  The number of seconds from epoch start
	 */
	public void setSec(long s) {
		// The int multiplier is widened to long, but the product is not range checked, so values
		// beyond about 9.2 billion seconds wrap.
		m_epochns = s * SECONDS_TO_NANO_MULT;
	}

	/**
	 * Sets the number of milliseconds from epoch start
	 * 
	 * @param ms  The number of milliseconds from epoch start
	 */
	public void setMilliSec(long ms) {
		// Each setter replaces the whole value: setMilliSec(1500) stores 1500000000 ns.
		m_epochns = ms * MSECONDS_TO_NANO_MULT;
	}

	/**
	 * Sets the number of microseconds from epoch start
	 * 
	 * @param us  The number of microseconds from epoch start
	 */
	public void setMicroSec(long us) {
		m_epochns = us * USECONDS_TO_NANO_MULT;
	}

	/**
	 * Returns the string representation of this EpochNS using Long#toString
	 */
	@Override
	public String toString() {
		return Long.toString(m_epochns);
	}
}
