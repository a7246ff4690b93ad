package LanneTro;

import java.nio.charset.StandardCharsets;

/**
 * Byte and string helpers used by the key, certificate and MIME classes.
 */
public class AbstractKey
{
    /**
     * A copy of count bytes of buffer, starting at offset.
     */
    public static byte[] copyRange(byte[] buffer, int offset, int count)
    {
        byte[] result = new byte[count];
        System.arraycopy(buffer, offset, result, 0, count);
        return result;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * The UTF-8 bytes of the string; null gives null.
     */
    public static byte[] getBytes(String s)
    {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The text of UTF-8 bytes; null gives null.
     */
    public static String toText(byte[] b)
    {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public static boolean equalsText(String a, String b) { return ByteUtils.equalsIgnoreCase(a, b); }
}
