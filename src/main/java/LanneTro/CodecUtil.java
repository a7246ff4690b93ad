/*
 * Static helpers for byte and text handling: fixed-width numbers and random bytes into buffers,
 * hex and PEM checks and conversions, 2-byte length-prefixed framing, and running data through a
 * cipher, an asymmetric key parser or the HmacEngine's compress and decompress calls. Each method
 * works only on the buffers it is given, either appending to or replacing their contents, and no
 * method keeps state between calls. Engine and processing failures surface as ConfigException,
 * with code 101 for key parsing and 500 for an unknown encoding; compressTo is the one place where
 * they are swallowed.
 */
package LanneTro;

import java.io.File;

public class CodecUtil
{
    /**
     * Reads the time through DateValue.ofNow() rather than the system clock directly, returning
     * the millisecond value of its date.
     */
    static public long currentTimeMillis()
    {
        return DateValue.ofNow().getDate().getTime();
    }

    /**
     * Writes value into a fresh num-byte array with StringUtil3.writeLong and appends all num
     * bytes, so the field width is set by num, not by the size of value.
     */
    static public void writeLongBytes(TextBuilder builder, long value, int num)
    {
        byte[] buf = new byte[num];
        StringUtil3.writeLong(value, buf, 0, num);
        builder.append(buf);
    }

    /**
     * Appends num bytes from CryptoUtils.generateRandomBytes to builder; nothing else is written.
     */
    static public void writeIntBytes(TextBuffer3 builder, int num)
    {
        builder.append(CryptoUtils.generateRandomBytes(num));
    }

    static public void trimLeadingZeros(TextBuffer3 salt)
    {
        // i stays 0, so each pass tests the current first byte and drops it while it is zero; e.g.
        // bytes 00 00 07 leave 07, and an all-zero buffer ends empty.
        int i = 0;
        while (salt.length() > i && salt.byteAt(i) == 0)
        {
            salt.removeFirst(1);
        }
    }

    /**
     * With finalize set, feeds the first srcLength bytes to cip and appends getParamSize(cip)/8 of
     * its parameter bytes to result (a size of 256 gives 32 bytes); otherwise src is processed in
     * place, overwriting its start, and result is untouched. ProcessingException is rethrown
     * wrapped in ConfigException.
     */
    static public void processCipher(HashAlgorithm cip, byte[] src, int srcLength, boolean finalize, TextBuilder result)
    {
        try
        {
            if (finalize)
            {
                cip.process(src, 0, srcLength);
                result.appendBytes(CryptoUtils.getParamBytes(cip), CryptoUtils.getParamSize(cip) / 8);
            }
            else
            {
                cip.processInto(src, 0, srcLength, src, 0);
            }
        }
        catch (ProcessingException ex)
        {
            throw new ConfigException(ex);
        }
    }

    static public boolean fileExists(String path)
    {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Maps ids 0 to 8 to algorithm names; any other id returns the empty string.
     */
    static public String hashAlgorithmName(int id)
    {
        String result = "";

        switch (id)
        {
            case 0:
                result = "SHA1";
                break;

            case 1:
                result = "SHA224";
                break;

            case 2:
                result = "SHA256";
                break;

            case 3:
                result = "SHA384";
                break;

            case 4:
                result = "SHA512";
                break;

            case 5:
                result = "RIPEMD160";
                break;

            case 6:
                result = "MD2";
                break;

            case 7:
                result = "MD5";
                break;

            case 8:
                result = "MD5SHA1";
                break;
        }

        return result;
    }

    /**
     * Appends the ASCII form of what StringUtil3.convert produces for the first hashSize bytes of
     * hash.
     */
    static public void computeHash(byte[] hash, int hashSize, TextBuffer3 str)
    {
        str.append(StringUtil3.toAscii(StringUtil3.convert(8, hash, 0, hashSize, true)));
    }

    static public boolean isHexDigit(char c)
    {
        return ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9'));
    }

    /**
     * Only ASCII letters and digits pass; other Unicode letters return false.
     */
    static public boolean isAlphanumeric(char c)
    {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
    }

    static public void hexDecodeTo(String bytes, TextBuffer3 rb)
    {
        // Odd-length input appends nothing; even-length input is decoded by StringUtil3.decode and
        // appended.
        if (bytes.length() % 2 != 0) return;

        rb.append(StringUtil3.decode(8, StringUtil3.getBytes(bytes)));
    }

    static public boolean isHex(String str)
    {
        // Odd length fails at once; an empty string passes, since its length is even and the loop
        // has nothing to reject.
        if (str.length() % 2 != 0) return false;
        int length = str.length();
        for (int i = 0; i < length; i++)
        {
            char c = str.charAt(i);
            boolean hex = (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9');
            if (!hex)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Failures from CryptoUtils.getAsymmetricEngine become ConfigException with code 101 and the
     * original message.
     */
    static public ConnectionBase parseKey(String keyStr)
    {
        try
        {
            return CryptoUtils.getAsymmetricEngine(keyStr);
        }
        catch (ProcessingException e)
        {
            throw new ConfigException(101, e.getMessage());
        }
    }

    static public void writeHash(byte[] hash, int hashSize, int hashLength, TextBuffer3 tb)
    {
        tb.append(StringUtil3.decodeRange(8, hash, hashSize, hashLength));
    }

    static public void compressStringTo(String s, TextBuffer3 rb)
    {
        byte[] data = StringUtil3.getBytes(s);
        compressTo(data, 0, data.length, rb);
    }

    /**
     * Configures the engine without header or checksum and with method 14, then appends whatever
     * getCompressed returns.
     */
    static public void compressTo(byte[] data, int dataOffset, int dataLength, TextBuffer3 rb)
    {
        HmacEngine comp = new HmacEngine(null, new Object());

        comp.setUseHeader(false);
        comp.setUseChecksum(false);

        comp.setInput(data, dataOffset, dataLength);
        comp.setMethod(14);

        try
        {
            comp.compress();
        }
        catch (ConfigException ex)
        {
            // Intentionally ignored
        }

        rb.append(comp.getCompressed());
    }

    static public void decompressStringTo(String s, TextBuffer3 rb)
    {
        byte[] data = StringUtil3.getBytes(s);
        decompressTo(data, 0, data.length, rb);
    }

    /**
     * Uses setCompressedInput with the same method 14 that compressTo uses.
     */
    static public void decompressTo(byte[] data, int dataOffset, int dataLength, TextBuffer3 rb)
    {
        HmacEngine decomp = new HmacEngine(null, new Object());

        decomp.setCompressedInput(data, dataOffset, dataLength);

        decomp.setMethod(14);

        // Unlike compressTo, errors are passed on to the caller.
        try
        {
            decomp.decompress();
        }
        catch (ConfigException ex)
        {
            throw ex;
        }

        rb.append(decomp.getDecompressed());
    }

    /**
     * Maps encoding 1 to method 1 and encoding 2 to method 8; every other value, including 0,
     * gives -1, so callers handle encoding 0 before calling.
     */
    static private int compressionMethod(int encoding)
    {
        if (encoding == 1)
        {
            return 1;
        }

        if (encoding == 2)
        {
            return 8;
        }

        return -1;
    }

    /**
     * Encoding 0 copies the first raw.size() bytes unchanged; otherwise the mapped method is run
     * through decompress and its whole result is appended to rb.
     */
    static public void applyEncoding(ByteBufferWriter raw, int encoding, ByteBufferWriter rb)
    {
        if (encoding == 0)
        {
            rb.append(raw.getBuffer(), raw.size());
            return;
        }

        int method = compressionMethod(encoding);
        if (method == -1)
        {
            throw new ConfigException(500, "Unsupported encoding format.");
        }

        HmacEngine comp = new HmacEngine(null, new Object());
        comp.setCompressedInput(raw.getBuffer(), 0, raw.size());
        comp.setMethod(method);
        comp.decompress();

        rb.appendAll(comp.getDecompressed());

        return;
    }

    /**
     * Follows File.length(), which returns 0 for a missing path instead of throwing.
     */
    static public long fileLength(String path)
    {
        File f = new File(path);
        return f.length();
    }

    /**
     * Only text that starts with "-----BEGIN" once trimmed counts as PEM; nothing else is checked.
     */
    static public boolean isNotPem(String keyStr)
    {
        return !keyStr.trim().startsWith("-----BEGIN");
    }

    /**
     * Appends bytes to buf after a 2-byte length, so lengths above 65535 cannot be represented.
     */
    static public void writeLengthPrefixed(TextBuffer3 buf, TextBuffer3 bytes)
    {
        byte[] size = new byte[2];
        StringUtil3.writeLong(bytes.length(), size, 0, 2);
        buf.append(size);
        buf.append(bytes.getBytes(), bytes.length());
    }

    /**
     * Reads a 2-byte length and sets result to that many bytes after it, then removes the length
     * and the bytes from the front of buf.
     */
    static public void readLengthPrefixed(TextBuffer3 buf, TextBuffer3 result)
    {
        final int size = 2;
        byte[] bytes = buf.getBytes();
        // Needs at least 2 + len bytes in buf; with a stored length of 5, result gets the 5 bytes
        // after the prefix and 7 bytes leave buf.
        int len = StringUtil5.readInt(bytes, 0, size);
        result.setBytes(ByteUtils.copyRange(bytes, size, len));
        buf.removeFirst(size + len);
    }

    /**
     * Appends length bytes of data as PEM text under the label ("-----BEGIN label-----", Base64
     * lines, "-----END label-----").
     */
    static public void encodePem(byte[] data, int length, String label, TextBuffer3 result)
    {
        result.append(ByteUtils.toPem(ByteUtils.copyRange(data, 0, length), label));
    }

    /**
     * Appends the bytes PEM text carries under the label; text without the label's BEGIN line is
     * appended as it is.
     */
    static public void decodePem(String pem, String label, TextBuffer3 result)
    {
        result.append(ByteUtils.fromPem(ByteUtils.toRawBytes(pem), label));
    }

    /**
     * The encoding direction of applyEncoding: encoding 0 copies the bytes through unchanged, the
     * other supported encodings encode raw into rb. Unknown encodings throw error 500.
     */
    static public void encodeTo(TextBuffer3 raw, int encoding, TextBuffer3 rb)
    {
        // Unlike applyEncoding, rb's contents are replaced with setBytes rather than appended to.
        if (encoding == 0)
        {
            rb.setBytes(raw.getBytes(), raw.length());
            return;
        }

        int method = compressionMethod(encoding);
        if (method == -1)
        {
            throw new ConfigException(500, "Unsupported encoding format.");
        }

        HmacEngine comp = new HmacEngine(null, new Object());
        comp.setInput(raw.getBytes(), 0, raw.length());
        comp.setMethod(method);
        comp.compress();

        rb.setBytes(comp.getCompressed());
    }

    /** applyEncoding for keys held in a TextBuffer. */
    static public void applyEncoding(TextBuffer raw, int encoding, TextBuffer rb)
    {
        // The key bytes are copied into a ByteBufferWriter and the result copied back, so rb ends
        // holding only the converted bytes.
        ByteBufferWriter from = new ByteBufferWriter();
        ByteBufferWriter to = new ByteBufferWriter();
        from.set(raw.toBytes());
        applyEncoding(from, encoding, to);
        rb.setBytes(to.toBytes());
    }

}
