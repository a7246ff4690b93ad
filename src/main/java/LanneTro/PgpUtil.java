package LanneTro;

/**
 * Shared helpers of the OpenPGP packets: error texts, algorithm names and the byte, digest and
 * cipher steps the packets repeat.
 */
class PgpUtil
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** Set when only FIPS compliant algorithms may be used. */
    private static boolean fipsMode = false;

    /** The OpenPGP CRC-24 table (polynomial 0x864CFB), 24 bits an entry. */
    public static final int[] crc24Table = new int[256];

    static
    {
        for (int i = 0; i < 256; i++)
        {
            int c = i << 16;
            for (int j = 0; j < 8; j++)
            {
                c <<= 1;
                if ((c & 0x1000000) != 0)
                {
                    c ^= 0x1864CFB;
                }
            }
            crc24Table[i] = c & 0xFFFFFF;
        }
    }

    /**
     * The text of a PGP error code.
     */
    public static String errorMessage(int code)
    {
        switch (code)
        {
            case 101: return "The armored data is missing or incomplete.";
            case 102: return "Unknown armor type.";
            case 103: return "The armor checksum does not match the data.";
            case 104: return "The armor header is invalid.";
            case 105: return "The packet data is incomplete or malformed.";
            case 106: return "Invalid multiprecision integer.";
            case 107: return "Unknown packet type.";
            case 113: return "No input data was specified.";
            case 114: return "No key was specified.";
            case 121: return "The user id is invalid.";
            case 122: return "The passphrase must be specified.";
            case 123: return "The data integrity check failed.";
            case 128: return "No usable key was found.";
            case 130: return "Unable to decrypt the data: the session key is invalid.";
            case 131: return "No data to compress.";
            case 141: return "The input data is empty.";
            default: return "PGP error " + code + ".";
        }
    }

    public static String getErrorMessage(int code) { return errorMessage(code); }

    public static boolean isFipsEnabled()
    {
        return fipsMode;
    }

    public static void setFipsMode(boolean value)
    {
        fipsMode = value;
    }

    public static boolean isFipsCompliant() { return isFipsEnabled(); }

    public static void setFipsCompliant(boolean value) { setFipsMode(value); }

    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    public static int length(String value)
    {
        return value.length();
    }

    public static int lengthOf(byte[] data)
    {
        return data.length;
    }

    /**
     * The packet tag of a packet header byte: the low 6 bits in the new format (bit 6 set), bits 2
     * to 5 in the old one.
     */
    public static int tagOf(byte header)
    {
        return isBitSet(header, 6) ? (header & 0x3F) : ((header >> 2) & 0x0F);
    }

    /**
     * True when the byte can start an armor header line ("-----BEGIN ...").
     */
    public static boolean isArmorStart(byte value)
    {
        return value == '-';
    }

    /**
     * Drops the spaces, tabs and line ends at the end of the line.
     */
    public static void trimTrailing(TextBuffer3 line)
    {
        int length = line.length();
        while (length > 0)
        {
            char c = line.charAt(length - 1);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
            {
                break;
            }
            length--;
        }
        line.setLength(length);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int length)
    {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    public static void arraycopy(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) { copyBytes(src, srcOffset, dest, destOffset, length); }

    public static void copy(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) { copyBytes(src, srcOffset, dest, destOffset, length); }

    /**
     * True when the bit (0 is the lowest) of the byte is set.
     */
    public static boolean isBitSet(byte value, int bit)
    {
        return ((value >> bit) & 1) != 0;
    }

    /**
     * Reads a big-endian number of length bytes.
     */
    public static int readInt(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * Appends the value as a big-endian number of length bytes.
     */
    public static void writeInt(TextBuffer3 buffer, int value, int length)
    {
        for (int i = length - 1; i >= 0; i--)
        {
            buffer.append((byte) (value >>> (8 * i)));
        }
    }

    public static void writeNumber(TextBuffer3 buffer, int value, int length) { writeInt(buffer, value, length); }

    public static void appendInt(TextBuffer3 buffer, int value, int length) { writeInt(buffer, value, length); }

    public static void appendBytes(TextBuffer3 buffer, byte[] data, int offset, int length)
    {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        buffer.append(part, length);
    }

    public static void writeString(TextBuffer3 buffer, String value)
    {
        buffer.append(value);
    }

    /**
     * Appends the first length bytes of the data as hexadecimal digits.
     */
    public static void appendHex(byte[] data, int length, TextBuffer3 buffer)
    {
        for (int i = 0; i < length; i++)
        {
            buffer.append(HEX_DIGITS[(data[i] >> 4) & 0x0F]);
            buffer.append(HEX_DIGITS[data[i] & 0x0F]);
        }
    }

    public static void dumpBytes(byte[] data, int length, TextBuffer3 buffer) { appendHex(data, length, buffer); }

    public static void toHex(byte[] data, int length, TextBuffer3 buffer) { appendHex(data, length, buffer); }

    public static void appendRandom(TextBuffer3 buffer, int length)
    {
        buffer.append(CryptoUtils3.randomBytes(length), length);
    }

    /**
     * Appends the two-byte checksum of a session key: the sum of its bytes modulo 65536, high
     * byte first.
     */
    public static void processSessionKey(byte[] key, int length, TextBuffer3 buffer)
    {
        int sum = 0;
        for (int i = 0; i < length; i++)
        {
            sum += key[i] & 0xFF;
        }
        writeInt(buffer, sum & 0xFFFF, 2);
    }

    /**
     * The digest of an OpenPGP hash algorithm id.
     */
    public static Digest createDigest(int id) throws CryptoException2
    {
        switch (id)
        {
            case 1: return CryptoUtils3.getDigest("md5");
            case 2: return CryptoUtils3.getDigest("sha1");
            case 3: return CryptoUtils3.getDigest("ripemd160");
            case 8: return CryptoUtils3.getDigest("sha256");
            case 9: return CryptoUtils3.getDigest("sha384");
            case 10: return CryptoUtils3.getDigest("sha512");
            case 11: return CryptoUtils3.getDigest("sha224");
            default: throw new CryptoException2("Hash algorithm " + id + " is not supported.");
        }
    }

    public static void updateDigest(Digest digest, byte[] data, int length) throws CryptoException2
    {
        digest.updateDigest(data, 0, length);
    }

    /**
     * Adds the last data and ends the hash.
     */
    public static void updateDigestFinal(Digest digest, byte[] data, int length) throws CryptoException2
    {
        digest.transformFinalBlock(data, 0, length);
    }

    /**
     * Appends the value of the ended hash.
     */
    public static void appendDigest(Digest digest, TextBuffer3 buffer)
    {
        buffer.append(digest.getOutput());
    }

    /**
     * The cipher of an OpenPGP symmetric algorithm id, with its key size set.
     */
    public static SymmetricAlgorithm createAlgorithm(int id) throws CryptoException2
    {
        SymmetricAlgorithm algorithm;
        switch (id)
        {
            case 1: algorithm = CryptoUtils3.getSymmetricCipher("idea"); algorithm.setKeySize(128); break;
            case 2: algorithm = CryptoUtils3.getSymmetricCipher("3des"); algorithm.setKeySize(192); break;
            case 3: algorithm = CryptoUtils3.getSymmetricCipher("cast5"); algorithm.setKeySize(128); break;
            case 4: algorithm = CryptoUtils3.getSymmetricCipher("blowfish"); algorithm.setKeySize(128); break;
            case 7: algorithm = CryptoUtils3.getSymmetricCipher("aes"); algorithm.setKeySize(128); break;
            case 8: algorithm = CryptoUtils3.getSymmetricCipher("aes"); algorithm.setKeySize(192); break;
            case 9: algorithm = CryptoUtils3.getSymmetricCipher("aes"); algorithm.setKeySize(256); break;
            case 10: algorithm = CryptoUtils3.getSymmetricCipher("twofish"); algorithm.setKeySize(256); break;
            default: throw new CryptoException2("Symmetric algorithm " + id + " is not supported.");
        }
        return algorithm;
    }

    public static SymmetricAlgorithm getAlgorithm(int id) throws CryptoException2 { return createAlgorithm(id); }

    public static SymmetricAlgorithm createCipher(byte id) throws CryptoException2 { return createAlgorithm(id); }

    /**
     * The key size in bits of an OpenPGP symmetric algorithm id.
     */
    public static int getKeySize(byte id)
    {
        switch (id)
        {
            case 1:
            case 3:
            case 4:
            case 7:
                return 128;
            case 2:
            case 8:
                return 192;
            case 9:
            case 10:
                return 256;
            default:
                throw new PgpException(109, "Unsupported symmetric algorithm: " + symmetricAlgorithmName(id));
        }
    }

    public static void setMode(SymmetricAlgorithm algorithm, int mode)
    {
        algorithm.setMode(mode);
    }

    public static void setPadding(SymmetricAlgorithm algorithm, int padding)
    {
        algorithm.setPadding(padding);
    }

    public static void setEngine(SymmetricAlgorithm algorithm, int padding) { setPadding(algorithm, padding); }

    /**
     * The block size of the cipher in bits.
     */
    public static int getBlockSize(SymmetricAlgorithm algorithm)
    {
        return algorithm.getBlockSize();
    }

    public static int getBlockBits(SymmetricAlgorithm algorithm) { return getBlockSize(algorithm); }

    public static String publicKeyAlgorithmName(int id)
    {
        switch (id)
        {
            case 1: return "RSA (Encrypt or Sign)";
            case 2: return "RSA Encrypt-Only";
            case 3: return "RSA Sign-Only";
            case 16: return "Elgamal (Encrypt-Only)";
            case 17: return "DSA";
            case 18: return "ECDH";
            case 19: return "ECDSA";
            case 20: return "Elgamal (Encrypt or Sign)";
            case 22: return "EdDSA";
            default: return "Unknown(" + id + ")";
        }
    }

    public static String symmetricAlgorithmName(byte id)
    {
        switch (id)
        {
            case 0: return "Plaintext";
            case 1: return "IDEA";
            case 2: return "TripleDES";
            case 3: return "CAST5";
            case 4: return "Blowfish";
            case 7: return "AES128";
            case 8: return "AES192";
            case 9: return "AES256";
            case 10: return "Twofish";
            default: return "Unknown(" + id + ")";
        }
    }

    public static String hashAlgorithmName(int id)
    {
        switch (id)
        {
            case 1: return "MD5";
            case 2: return "SHA1";
            case 3: return "RIPEMD160";
            case 8: return "SHA256";
            case 9: return "SHA384";
            case 10: return "SHA512";
            case 11: return "SHA224";
            default: return "Unknown(" + id + ")";
        }
    }

    public static String hashName(byte id) { return hashAlgorithmName(id); }

    public static String signatureTypeName(int type)
    {
        switch (type)
        {
            case 0x00: return "Signature of a binary document";
            case 0x01: return "Signature of a canonical text document";
            case 0x02: return "Standalone signature";
            case 0x10: return "Generic certification of a User ID and Public-Key packet";
            case 0x11: return "Persona certification of a User ID and Public-Key packet";
            case 0x12: return "Casual certification of a User ID and Public-Key packet";
            case 0x13: return "Positive certification of a User ID and Public-Key packet";
            case 0x18: return "Subkey Binding Signature";
            case 0x19: return "Primary Key Binding Signature";
            case 0x1F: return "Signature directly on a key";
            case 0x20: return "Key revocation signature";
            case 0x28: return "Subkey revocation signature";
            case 0x30: return "Certification revocation signature";
            case 0x40: return "Timestamp signature";
            case 0x50: return "Third-Party Confirmation signature";
            default: return "Unknown(" + type + ")";
        }
    }

    public static String getAlgorithmName(byte id) { return symmetricAlgorithmName(id); }

    public static String compressionAlgorithmName(byte id)
    {
        switch (id)
        {
            case 0: return "Uncompressed";
            case 1: return "ZIP";
            case 2: return "ZLIB";
            case 3: return "BZip2";
            default: return "Unknown(" + id + ")";
        }
    }

    public static String packetTagName(int tag)
    {
        switch (tag)
        {
            case 1: return "Public-Key Encrypted Session Key Packet";
            case 2: return "Signature Packet";
            case 3: return "Symmetric-Key Encrypted Session Key Packet";
            case 4: return "One-Pass Signature Packet";
            case 5: return "Secret-Key Packet";
            case 6: return "Public-Key Packet";
            case 7: return "Secret-Subkey Packet";
            case 8: return "Compressed Data Packet";
            case 9: return "Symmetrically Encrypted Data Packet";
            case 10: return "Marker Packet";
            case 11: return "Literal Data Packet";
            case 12: return "Trust Packet";
            case 13: return "User ID Packet";
            case 14: return "Public-Subkey Packet";
            case 17: return "User Attribute Packet";
            case 18: return "Sym. Encrypted and Integrity Protected Data Packet";
            case 19: return "Modification Detection Code Packet";
            default: return "Unknown Packet(" + tag + ")";
        }
    }

    public static String subpacketTypeName(int type)
    {
        switch (type)
        {
            case 2: return "Signature Creation Time";
            case 3: return "Signature Expiration Time";
            case 4: return "Exportable Certification";
            case 5: return "Trust Signature";
            case 6: return "Regular Expression";
            case 7: return "Revocable";
            case 9: return "Key Expiration Time";
            case 11: return "Preferred Symmetric Algorithms";
            case 12: return "Revocation Key";
            case 16: return "Issuer";
            case 20: return "Notation Data";
            case 21: return "Preferred Hash Algorithms";
            case 22: return "Preferred Compression Algorithms";
            case 23: return "Key Server Preferences";
            case 24: return "Preferred Key Server";
            case 25: return "Primary User ID";
            case 26: return "Policy URI";
            case 27: return "Key Flags";
            case 28: return "Signer's User ID";
            case 29: return "Reason for Revocation";
            case 30: return "Features";
            case 31: return "Signature Target";
            case 32: return "Embedded Signature";
            case 33: return "Issuer Fingerprint";
            default: return "Unknown Subpacket(" + type + ")";
        }
    }

    /** The current time in milliseconds, what an empty time value reads as. */
    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Appends a time in milliseconds, formatted with the given SimpleDateFormat pattern.
     */
    public static void formatTime(long time, String pattern, TextBuffer3 buffer)
    {
        buffer.append(new java.text.SimpleDateFormat(pattern).format(new java.util.Date(time)));
    }

    /** One byte as two upper-case hex digits. */
    public static String byteToString(byte value)
    {
        return String.format("%02X", value & 0xFF);
    }

    public static String toHex(byte value) { return byteToString(value); }

    /** The name of an OpenPGP public-key algorithm id. */
    public static String algorithmName(int id) { return publicKeyAlgorithmName(id); }

    public static void formatDate(long time, String pattern, TextBuffer3 buffer) { formatTime(time, pattern, buffer); }

    /**
     * Appends the bytes that the hex text gives, two digits a byte.
     */
    public static void fromHex(String hex, TextBuffer3 buffer)
    {
        for (int i = 0; i + 1 < hex.length(); i += 2)
        {
            buffer.append((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
    }

    /** A validity given in days, in seconds. */
    public static int toExpiryTime(int days) { return days * 86400; }

    /** A validity given in seconds, in whole days. */
    public static int toExpireDays(int seconds) { return seconds / 86400; }

    /**
     * Generates a key pair of an OpenPGP public-key algorithm with a modulus or prime of the given
     * bits, in the holder type of the algorithm: RsaKey3 (1, 2, 3), DsaKeyData2 (17) or
     * ElGamalKey2 (16, 20), with the private parts.
     */
    public static Object generateKeyData(int algorithm, int bits) throws CryptoException3
    {
        try
        {
            switch (algorithm)
            {
                case 1:
                case 2:
                case 3:
                {
                    CursorBase generator = CryptoUtils3.getAsymmetric("RSA");
                    CryptoUtils3.setPrimeBits(generator, bits);
                    return (RsaKey3) CryptoUtils3.getKeyParams(generator, true);
                }
                case 17:
                {
                    CursorBase generator = CryptoUtils3.getAsymmetric("DSA");
                    CryptoUtils3.setPrimeBits(generator, bits);
                    DsaKey3 key = (DsaKey3) CryptoUtils3.getKeyParams(generator, true);
                    DsaKeyData2 dsa = new DsaKeyData2();
                    dsa.p = key.p;
                    dsa.q = key.q;
                    dsa.g = key.g;
                    dsa.j = key.j;
                    dsa.y = key.publicValue;
                    dsa.x = key.privateValue;
                    return dsa;
                }
                case 16:
                case 20:
                {
                    CursorBase generator = CryptoUtils3.getAsymmetric("ElGamal");
                    CryptoUtils3.setPrimeBits(generator, bits);
                    return (ElGamalKey2) CryptoUtils3.getKeyParams(generator, true);
                }
                default:
                    throw new CryptoException3("Public-key algorithm " + publicKeyAlgorithmName(algorithm) + " is not supported.");
            }
        }
        catch (CryptoException3 e)
        {
            throw e;
        }
        catch (CryptoException2 e)
        {
            throw new CryptoException3(e.getMessage());
        }
    }

    /** The bytes of a key id shown by formatKeyId: 4, or 8 for long key ids. */
    static int keyIdLength = 4;

    /** Cuts a hex key id to its last keyIdLength bytes. */
    public static void formatKeyId(TextBuffer3 keyId)
    {
        int digits = keyIdLength * 2;
        if (keyId.length() > digits)
            keyId.removeFirst(keyId.length() - digits);
    }

    /** True for a user name that is not empty or blank. */
    public static boolean isValidName(String name)
    {
        return name != null && name.trim().length() > 0;
    }

    public static boolean isValidUserId(String userId) { return isValidName(userId); }

    public static int toValidity(int days) { return toExpiryTime(days); }

    /** The hash id of a name such as "SHA256" or "sha-256"; 0 for an unknown name. */
    public static byte hashId(String name)
    {
        String n = name == null ? "" : name.replace("-", "").replace("_", "").trim().toUpperCase(java.util.Locale.ROOT);
        for (int id = 1; id <= 11; id++)
        {
            if (hashAlgorithmName(id).equals(n))
                return (byte) id;
        }
        return 0;
    }

    /** The symmetric id of a name such as "AES256", "CAST5" or "3DES"; 0 for an unknown name. */
    public static byte symmetricId(String name)
    {
        String n = name == null ? "" : name.replace("-", "").replace("_", "").trim().toUpperCase(java.util.Locale.ROOT);
        for (int id = 1; id <= 10; id++)
        {
            if (symmetricAlgorithmName((byte) id).toUpperCase(java.util.Locale.ROOT).equals(n))
                return (byte) id;
        }
        return (byte) (n.equals("3DES") ? 2 : 0);
    }

    /** The public-key id of a name such as "RSA", "DSA" or "ELGAMAL" (or the full name); 0 for an unknown name. */
    public static byte publicKeyId(String name)
    {
        String n = name == null ? "" : name.trim().toUpperCase(java.util.Locale.ROOT);
        for (int id = 1; id <= 22; id++)
        {
            String full = publicKeyAlgorithmName(id).toUpperCase(java.util.Locale.ROOT);
            if (!full.startsWith("UNKNOWN") && (full.equals(n) || full.split(" ")[0].equals(n)))
                return (byte) id;
        }
        return 0;
    }

    /**
     * The hash a DSA or ECDSA signature takes: the requested one when its digest has at least bits
     * bits (the size of the key's q), else the smallest that has; other algorithms keep the request.
     */
    public static byte selectHash(String algorithm, int bits, byte hash)
    {
        if (algorithm == null || !(algorithm.equalsIgnoreCase("DSA") || algorithm.equalsIgnoreCase("ECDSA")))
            return hash;
        if (hashBits(hash) >= bits)
            return hash;
        byte[] bySize = {2, 11, 8, 9, 10};
        for (int i = 0; i < bySize.length; i++)
        {
            if (hashBits(bySize[i]) >= bits)
                return bySize[i];
        }
        return 10;
    }

    private static int hashBits(byte id)
    {
        switch (id)
        {
            case 1: return 128;
            case 2: case 3: return 160;
            case 11: return 224;
            case 8: return 256;
            case 9: return 384;
            case 10: return 512;
            default: return 0;
        }
    }

    /* Preferences written into new keys; the defaults are those a key without a signature shows. */
    private static byte[] preferredSymmetric = CipherTables.TABLE_C.clone();
    private static byte[] preferredHash = CipherTables.TABLE_A.clone();
    private static byte[] preferredCompression = CipherTables.TABLE_D.clone();

    public static byte[] getPreferredSymmetricAlgorithms() { return preferredSymmetric; }

    public static void setPreferredSymmetricAlgorithms(byte[] ids, int count) { preferredSymmetric = java.util.Arrays.copyOf(ids, count); }

    public static byte[] getPreferredHashAlgorithms() { return preferredHash; }

    public static void setPreferredHashAlgorithms(byte[] ids, int count) { preferredHash = java.util.Arrays.copyOf(ids, count); }

    public static byte[] getPreferredCompressionAlgorithms() { return preferredCompression; }

    public static void setPreferredCompressionAlgorithms(byte[] ids, int count) { preferredCompression = java.util.Arrays.copyOf(ids, count); }

    /** True when one of the first count ids of the table equals id. */
    public static boolean isSupported(byte[] ids, int count, byte id)
    {
        for (int i = 0; i < count && i < ids.length; i++)
        {
            if (ids[i] == id)
                return true;
        }
        return false;
    }

    /**
     * Names of the algorithm ids of a preferences subpacket, separated by ", ": symmetric (type 11),
     * hash (type 21) or compression (type 22).
     */
    public static String formatAlgorithms(int type, byte[] ids)
    {
        StringBuilder names = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length; i++)
        {
            if (i > 0)
                names.append(", ");
            if (type == 11)
                names.append(symmetricAlgorithmName(ids[i]));
            else if (type == 21)
                names.append(hashAlgorithmName(ids[i] & 0xFF));
            else
                names.append(compressionAlgorithmName(ids[i]));
        }
        return names.toString();
    }

    /** The name of a hash algorithm id, as a signature listing shows it. */
    public static String flagsText(int id) { return hashAlgorithmName(id); }

    /** Appends the value in decimal, as key flags are listed (the KeyUsage setting is a number too). */
    public static void formatNumber(int value, TextBuffer3 buffer)
    {
        buffer.append(String.valueOf(value));
    }

    /**
     * Appends the time a validity of the given seconds after the creation time (milliseconds) ends,
     * as 'dd-MMM-yyyy HH:mm:ss'; a validity of 0 (no expiry) appends nothing.
     */
    public static void formatExpiration(int seconds, long creationTime, TextBuffer3 buffer)
    {
        if (seconds != 0)
            formatTime(creationTime + seconds * 1000L, "dd-MMM-yyyy HH:mm:ss", buffer);
    }

    /** The text of the Version header that armor blocks carry; empty for none. */
    private static String versionHeader = "";

    public static String getVersionHeader() { return versionHeader; }

    public static void setVersionHeader(String value) { versionHeader = value; }

    public static String versionString() { return getVersionHeader(); }

    /** Separate public and secret key files are used when the keyring path is a folder. */
    public static boolean hasKeyFiles(String keyringFile, String publicKeyFile, String secretKeyFile)
    {
        return !isEmpty(keyringFile) && isDirectory(keyringFile) && !isEmpty(publicKeyFile) && !isEmpty(secretKeyFile);
    }

    /** Sets the buffer to the path of the key file in the keyring folder. */
    public static void keyFilePath(String keyringFile, String fileName, TextBuffer3 buffer)
    {
        buffer.setText(new java.io.File(keyringFile, fileName).getPath());
    }

    public static boolean exists(String path) { return new java.io.File(path).exists(); }

    public static boolean isDirectory(String path) { return new java.io.File(path).isDirectory(); }

    /** Sets the buffer to the bytes of the file. */
    public static void readFile(String path, TextBuffer3 buffer)
    {
        java.io.File file = new java.io.File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file))
        {
            int read = 0;
            while (read < bytes.length)
            {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            buffer.setBytes(bytes, read);
        }
        catch (java.io.IOException e)
        {
            throw new PgpException(e, 104, "An I/O exception has occurred: " + e.getMessage());
        }
    }
}
