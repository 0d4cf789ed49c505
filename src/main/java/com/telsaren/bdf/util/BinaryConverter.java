package com.telsaren.bdf.util;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.UUID;

/** Conversions between binary data and its hex and UUID forms
 */
public class BinaryConverter
{
    private static final HexFormat HEX = HexFormat.of();

    /**
     * Lowercase hex of the given bytes, two digits per byte.
     * @param data bytes to convert
     * @return hex string
     */
    public static String toHex(byte[] data)
    {
        return HEX.formatHex(data);
    }

    /**
     * Bytes of a hex string, in either case.
     * @param hex hex string with an even number of digits
     * @return decoded bytes
     * @throws IllegalArgumentException the string is not hex
     */
    public static byte[] fromHex(String hex)
    {
        return HEX.parseHex(hex);
    }

    /**
     * The 16 bytes of a UUID, most significant half first, both halves big-endian.
     * @param uuid UUID to convert
     * @return 16 bytes, or no bytes for a null UUID
     */
    public static byte[] fromUUID(UUID uuid)
    {
        if (uuid == null)
        {
            return new byte[0];
        }
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * The UUID held in 16 bytes written by fromUUID.
     * @param data bytes to convert
     * @return UUID, or null when the data is not 16 bytes long
     */
    public static UUID toUUID(byte[] data)
    {
        if (data == null || data.length != 16)
        {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return new UUID(buffer.getLong(), buffer.getLong());
    }
}
