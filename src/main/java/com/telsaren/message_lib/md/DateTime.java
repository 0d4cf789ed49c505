package com.telsaren.message_lib.md;

import java.nio.ByteBuffer;

/**
 * A date, a time and an exchange GMT offset packed into one long and serialized as BYTES bytes.
 */
public class DateTime {
    private static final int YEAR_BASE = 1900;
    public static final int BYTES = 8;

    /**
     * Each enum value contains the maximum valid value for that data type.
     */
    private enum DateTimeSegment {

        /**
         * Bounds are inclusive, so 24 hours and 60 minutes or seconds are accepted.
         */
        MilliSecond(999),
        Second(60),
        Minute(60),
        Hour(24),
        Day(31),
        Month(12),
        Year(0x00FF), //invariant: Year data type size matches #bits set here
        GMTOffset(0xFFFF), //invariant: GMTOffset data type size matches #bits set here
        Unused(0);

        private int m_max;

        private DateTimeSegment(int maxVal)
        {
            m_max = maxVal;
        }

        public int max()
        {
            return m_max;
        }
    }

    /**
     * Packed with 17 bits of date, 28 bits of time and 16 bits of exchange GMT offset.
     *
     * Date/Time  fields
     * year, month, day, hour, minute, second, ms, exchgGMTOffset are packed as 8, 4, 5, 6, 6, 6, 10, 16 bits per field, respectively.
     */
    private long m_packed;

    /**
     * Uses MDMessage.MSG_BYTE_ORDER, the same order that serialize writes with.
     */
    public static DateTime deserialize(byte[] binary) {
        return deserialize( ByteBuffer.wrap(binary).order(MDMessage.MSG_BYTE_ORDER));
    }

    public static DateTime deserialize(ByteBuffer binary) {

        // Reads 8 bytes at the buffer's position and advances it, using the buffer's own byte
        // order.
        long packed = binary.getLong();
        return new DateTime(packed);

    }

    //Defaults
    public DateTime() {
        // All fields are zero, so date() returns YEAR_BASE * 10000 and time() returns 0.
        this(0L);
    }

    public DateTime(int date, int time, short exchGMTOffset) {

        //Date
        int year = (date / 10000) - YEAR_BASE;
        // date is decimal YYYYMMDD, and the year is stored as an 8-bit offset from YEAR_BASE. Any
        // out-of-range field returns early without throwing, which leaves every field zero.
        if (year < 0 || year > DateTimeSegment.Year.max()) {return;}
        int month = (date / 100) % 100;
        if (month < 0 || month > DateTimeSegment.Month.max()) {return;}
        int day = date % 100;
        if (day < 0 || day > DateTimeSegment.Day.max()) {return;}

        //Time
        int hour = time / 10000000;
        // time is decimal HHMMSSmmm: 93015250 gives hour 9, minute 30, second 15 and ms 250.
        if (hour < 0 || hour > DateTimeSegment.Hour.max()) {return;}
        int minute = time / 100000 % 100;
        if (minute < 0 || minute > DateTimeSegment.Minute.max()) {return;}
        int second = time / 1000 % 100;
        if (second < 0 || second > DateTimeSegment.Second.max()) {return;}
        int ms = time % 1000;
        if (ms < 0 || ms > DateTimeSegment.MilliSecond.max()) {return;}

        //pack
        final long fullDateMask = 0x1FFFF00000000000L;
        final long fullTimeMask = 0x0000FFFFFFF0000L;
        final long fullGMTOMask = 0x000000000000FFFFL;
        long packedDate = fullDateMask & (((long) year) << 53) | (((long) month) << 49) | (((long) day) << 44);
        long packedTime = fullTimeMask & (((long) hour) << 38) | (((long) minute) << 32) | (((long) second) << 26) | (((long) ms) << 16);
        // Only the low 16 bits are kept. exchGMTOffset() casts them back to short, so -300
        // round-trips.
        long packedGMTO = fullGMTOMask & exchGMTOffset;

        //store
        m_packed = packedDate | packedTime | packedGMTO;
    }

    //Packed
    private DateTime(long packed) {
        m_packed = packed;
    }

    public byte[] serialize() {
        return ByteBuffer.allocate(BYTES).order(MDMessage.MSG_BYTE_ORDER).putLong(m_packed).array();
    }

    //Accessors
    public int date() {

        int year = (int)(m_packed >>> 53) + YEAR_BASE;

        int month = (int)(m_packed >>> 49) & 0x0F;
        int day = (int)(m_packed >>> 44) & 0x1F;

        return (year * 10000) + (month * 100) + day;
    }

    public int time() {

        int hour = (int)(m_packed >>> 38) & 0x3F;
        int minute = (int)(m_packed >>> 32) & 0x3F;
        int second = (int)(m_packed >>> 26) & 0x3F;
        int ms = (int)(m_packed >>> 16) & 0x03FF;

        return (hour * 10000000) + (minute * 100000) + (second * 1000) + ms;
    }

    public short exchGMTOffset() {
        //down-cast, the GMT offset occupies the low 16 bits
        return (short) m_packed;
    }

    @Override
    public String toString() {
        return date() + " " + time() + " (" + exchGMTOffset() + ")";
    }
}
