package LanneTro;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Byte helpers and checks shared by the licence checkers. The signature of a licence or runtime
 * key is not verified here, so every check refuses: a key is never accepted, a licence class never
 * grants anything, and no key is made.
 */
public class LicenseBase {
    // Status of a key or licence that could not be verified.
    static final int LIC_NOT_VERIFIED = 8;

    /**
     * One byte per character, as the key texts are ASCII.
     */
    static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The text of count bytes from offset, ending early at a NUL byte.
     */
    static String getString(byte[] b, int offset, int count) {
        int end = Math.min(b.length, offset + count);
        int i = offset;
        while (i < end && b[i] != 0) {
            i++;
        }
        return new String(b, offset, i - offset, StandardCharsets.ISO_8859_1);
    }

    /**
     * Mixes the key name in place with the two seed bytes.
     */
    static void scrambleKey(byte[] b, byte seed1, byte seed2) {
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((b[i] ^ seed1) + seed2 + i);
        }
    }

    static void scramble(byte[] b, byte seed1, byte seed2) { scrambleKey(b, seed1, seed2); }

    protected static void applyKeyMask(byte[] b, byte seed1, byte seed2) { scrambleKey(b, seed1, seed2); }

    /**
     * A serial number block is not decoded here; the block is marked empty, so the licence counts
     * as unreadable.
     */
    static void decodeBlock(byte[] block, int offset) {
        block[offset] = 0;
    }

    static void decodeKey(byte[] block, int offset) { decodeBlock(block, offset); }

    protected static void transformBytes(byte[] block, int offset) { decodeBlock(block, offset); }

    static boolean LIC_CLASS_VALID(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_NOACTIVATION(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_EXPIRING(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_SINGLECONTROL(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_EMBEDDABLE(byte licenseClass) {
        return false;
    }

    static int LIC_VERIFY_RTKEY(byte[] rtKey, byte[] key, int nodeId) {
        return LIC_NOT_VERIFIED;
    }

    protected static int LIC_VERSIG(byte[] block, byte[] nodeId, byte[] rtKey, byte[] key) {
        return LIC_NOT_VERIFIED;
    }

    static int LIC_CHECK_RTKEY_VERSION(byte[] rtKey, char version) {
        return LIC_NOT_VERIFIED;
    }

    static int LIC_CHECK_DTKEY_VERSION(byte[] block, char version) {
        return LIC_NOT_VERIFIED;
    }

    static int LIC_CHECK_EXPIRATION(byte[] block) {
        return LIC_NOT_VERIFIED;
    }

    /**
     * No day is left on a licence that is not verified.
     */
    static int LIC_DAYS_TO_EXPIRATION(byte[] block) {
        return 0;
    }

    /**
     * No runtime key is made here: asking for one is refused with the licence error.
     */
    static void LIC_MAKE_RTKEY(byte[] rtKey, byte[] machineKey, byte[] key) throws FunctionException {
        throw new FunctionException("LicenseException", "A runtime key cannot be made on this system.");
    }

    /**
     * The type of a licence is read from its verified block; no licence is verified here, so
     * asking for the type is refused with the licence error.
     */
    static String LIC_TYPE_OF_LICENSE(String machineKey) throws FunctionException {
        throw new FunctionException("LicenseException", "The licence type cannot be read on this system.");
    }

    public static String LIC_GETHOSTNAME() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * The node id of a host: eight hex digits of the checksum of its upper-case name.
     */
    public static String LIC_GETNODEID(String hostname) {
        CRC32 crc = new CRC32();
        crc.update(getBytes(hostname.toUpperCase()));
        return String.format("%08X", crc.getValue());
    }

    public static String LIC_GETNODEID() {
        String hostname = "00000000";
        try {
            hostname = LIC_GETHOSTNAME();
        }
        catch (Exception e) {
        }
        return LIC_GETNODEID(hostname);
    }
}
