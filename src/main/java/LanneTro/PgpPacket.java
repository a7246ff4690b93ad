package LanneTro;

import java.util.Vector;

/**
 * Stores a packet or subpacket together with helpers that encode and parse its body.
 */
class PgpPacket extends CertificateBase
{
	/**
	 * Scratch buffer reused by describe, so each call overwrites the text built by the previous
	 * one.
	 */
	protected TextBuffer3 textBuffer = new TextBuffer3();

    private boolean newFormat;
    private int /* byte */ tag;
    private TextBuffer3 data;
    /**
     * One of SOURCE, SINK or READY; it decides whether getBytes encodes the body and whether parse
     * decodes it.
     */
    private int  state;
    private boolean subpacket;
    private boolean critical;
    
    /**
     * Read cursor into data for the read helpers; each helper moves it past the bytes it consumed.
     */
    protected int offset;

    /**
     * New packets default to the new header format with nothing pending.
     */
    public PgpPacket()
    {
        newFormat = true;
        tag = 0;
        data = new TextBuffer3();
        data.clear();
        state = SOURCE;
        offset = 0;
        subpacket = false;
        critical = false;
    }

    /**
     * Marks the body for encoding, so the next getBytes or getLength rebuilds data from
     * encodeBody.
     */
    public void setTag(int value)
    {
        tag = value;
        state = SINK;
    }

    /**
     * Marks this as a subpacket; describe then prints the critical flag and uses subpacket type
     * names.
     */
    public void setSubpacket(int tag, boolean critical)
    {
        this.critical = critical;
        this.subpacket = true;
        setTag(tag);
    }

    /**
     * In SINK state the body is re-encoded and the state returns to SOURCE; otherwise the stored
     * bytes come back as they are. encodeBody declares PgpException but this method has no throws
     * clause, so PgpException must be unchecked.
     */
    public byte[] getBytes()
    {
        if (isWriting())
        {
            data.clear();

            encodeBody(data);

            clearState();
        }

        return data.bytes();
    }

    /**
     * Calls getBytes for its side effect: a pending body is encoded first, so the size includes
     * it.
     */
    public int getLength()
    {
        getBytes();
        return data.size();
    }

    /**
     * Stores raw body bytes and marks them READY, so the next parse decodes them.
     */
    public void append(byte[] value, int length)
    {
        data.set(value, length);
        markDataReady();
    }

    public boolean isNewFormat() { return newFormat; }
    public void setNewFormat(boolean value) { newFormat = value; }

    public int getTag() { return tag; }

    public boolean isSubpacket() { return subpacket; }
    public boolean isCritical() { return critical; }

    public boolean hasPartialLength() { return false;}

    /**
     * Drops the bytes and any pending encode or parse, and rewinds the cursor.
     */
    public void reset()
    {
        data.clear();
        clearState();
        resetOffset();
    }

    /**
     * Subclass hook that reads the body from data, starting at offset 0.
     */
    protected void parseBody() throws PgpException
    {

    }

    /**
     * Subclass hook that writes the body into the given buffer; this one writes nothing, which
     * leaves the body empty.
     */
    protected void encodeBody(TextBuffer3 buffer) throws PgpException
    {

    }

    /**
     * Decodes once per append: the state goes back to SOURCE, so a second call does nothing until
     * new bytes arrive.
     */
    protected void parse()
    {
        if (isDataReady())
        {
            resetOffset();

            parseBody();

            clearState();
        }
    }

    // Processing state

    private static final int SOURCE = 0;    // Nothing pending.
    private static final int SINK = 1;      // Body has to be encoded before the bytes are read.
    private static final int READY = 2;     // Bytes have been supplied and wait to be parsed.

    protected void beginWrite() {data.clear(); state = SINK;}
    protected void markDataReady() {state = READY;}
    protected void clearState() {state = SOURCE;}
    protected boolean isWriting() {return state == SINK;}
    protected boolean isDataReady() {return state == READY;}

    // Helpers

    protected int getOffset() { return offset; }
    protected void resetOffset() { offset = 0; }
    protected boolean hasRemaining() { return offset < data.size();}

    /**
     * Accepts 1 to 4 bytes. Any other length, or too few bytes left, throws code 105 and leaves
     * offset unchanged.
     */
    protected int readUnsigned(int length) throws PgpException
    {
        int value;

        if (length < 1 || length > 4)
        {
            throw new PgpException(105, PgpUtil.errorMessage(105));
        }

        ensureAvailable(length);

        if (length == 1)
        {
            value = ((data.bytes()[offset] & 0xFF));
        }
        else
        {
            value = PgpUtil.readInt(data.bytes(), offset, length);
        }

        offset += length;

        return value;
    }

    protected static void writeUnsigned(TextBuffer3 buffer, int value, int length) throws PgpException
    {
        if (length < 1 || length > 4)
        {
            throw new PgpException(106, PgpUtil.errorMessage(106));
        }

        if (length == 1)
        {
            buffer.append((byte) (value&0xFF));
        }
        else
        {
            PgpUtil.writeInt(buffer, value, length);
        }
    }

    /**
     * Stored as whole seconds in 4 bytes and returned in milliseconds.
     */
    protected long readTime() throws PgpException
    {
    	long result;
        ensureAvailable(4);
		result = PgpUtil.readInt(data.bytes(), offset, 4);
        offset += 4;
        return result * 1000;
    }

    /**
     * Divides by 1000 and truncates, so 1500 ms is written as 1 and reads back as 1000.
     */
    protected static void writeTime(TextBuffer3 buffer, long value) throws PgpException
    {
        writeUnsigned(buffer, (int)(value/1000), 4);
    }

    protected void readMpi(TextBuffer3 buffer) throws PgpException
    {
        copyMpi(buffer, true);
    }

    /**
     * The 2-byte prefix is a bit count: 9 bits gives (9+7)/8 = 2 bytes. With compress, leading
     * zero bytes are left out of the copy, but offset still advances by the full byte count.
     */
    protected void copyMpi(TextBuffer3 buffer, boolean compress) throws PgpException
    {
        ensureAvailable(2);
        int len = readUnsigned(2);
        int byteCount = (len + 7)/8;

        ensureAvailable(byteCount);

        TextBuffer3 temp = new TextBuffer3();
        temp.set(data.bytesFrom(offset), byteCount);

        while (compress && temp.size() > 0 && temp.bytes()[0] == 0x00)
        {
            temp.removeFirst(1);
        }

        buffer.append(temp.bytes(), temp.size());

        offset += byteCount;
    }

    /**
     * Writes the bit length as 2 bytes: 8 per byte minus the leading zero bits. For {0x00, 0x01,
     * 0xFF} that is 24 - 8 - 7 = 9. An all-zero value gives 0.
     */
    protected static void writeBitLength(TextBuffer3 buffer, byte[] mpi, int length) throws PgpException
    {
        if (mpi == null)
        {
            throw new PgpException(106, PgpUtil.errorMessage(106));
        }

        int size = 0;
        int i = length;
        i *= 8;

        int j = -1;
        // A break leaves j at 0 or more, so the outer loop stops after the first byte that has a
        // set bit.
        for (size = 0; j < 0 && size < length; size++)
        {
            for (j = 7; j >= 0; j--)
            {
                if (PgpUtil.isBitSet(mpi[size], j))
                {
                    break;
                }

                i--;
            }
        }

        writeUnsigned(buffer, i, 2);
    }

    protected static void writeMpiBytes(TextBuffer3 buffer, byte[] mpi, int length) throws PgpException
    {
        if (mpi == null)
        {
            throw new PgpException(106, PgpUtil.errorMessage(106));
        }

        int size = 0;
        int i = length;
        i *= 8;

        int j = -1;
        for (size = 0; j < 0 && size < length; size++)
        {
            for (j = 7; j >= 0; j--)
            {
                if (PgpUtil.isBitSet(mpi[size], j))
                {
                    break;
                }

                i--;
            }
        }

        writeUnsigned(buffer, i, 2);

        // After the loop, size is one past the first nonzero byte. Stepping back makes the copy
        // start at that byte, so leading zero bytes are not written.
        size--;


        buffer.append(ByteUtils.slice(mpi, size, length - size));
    }

    /**
     * A negative length means everything from offset to the end of data.
     */
    protected void copyBytes(TextBuffer3 buffer, int length) throws PgpException
    {
        if (length < 0)
        {
            length = (data.size() - offset);
        }

        ensureAvailable(length);

        buffer.append(data.bytesFrom(offset), length);
        offset += length;
    }

    protected void writeBytes(TextBuffer3 buffer, int length) throws PgpException
    {
        if (length < 0)
        {
            length = (data.size() - offset);
        }

        ensureAvailable(length);

        PgpUtil.appendBytes(buffer, data.bytes(), offset, length);

        offset += length;
    }

    protected static void writeString(TextBuffer3 buffer, String value) throws PgpException
    {
        PgpUtil.writeString(buffer, value);
    }

    protected void copyKeyId(TextBuffer3 buffer) throws PgpException
    {
        copyBytes(buffer, 8);
    }

    /**
     * Key ids are exactly 8 bytes; any other length throws.
     */
    protected static void writeKeyId(TextBuffer3 buffer, byte[] keyId, int length) throws PgpException
    {
        if (keyId == null || length != 8)
        {
            throw new PgpException(106, PgpUtil.errorMessage(106));
        }

        buffer.append(keyId, length);
    }

    /**
     * The specifier returns how many bytes it consumed, and the cursor moves past them.
     */
    protected void decodeNested(S2kSpecifier stream) throws PgpException
    {
        ensureAvailable(2);
        offset += stream.decode(data.bytes(), offset);
    }

    protected static void encodeNested(TextBuffer3 buffer, S2kSpecifier stream) throws PgpException
    {
        if (stream == null)
        {
            throw new PgpException(106, PgpUtil.errorMessage(106));
        }

        stream.encode(buffer);
    }

    protected void ensureAvailable(int size) throws PgpException
    {
        if (offset + size > data.size())
        {
            throw new PgpException(105, PgpUtil.errorMessage(105));
        }
    }

    /**
     * Writes one line per packet, each ended by CRLF. isInterop picks toString, which subclasses
     * may override, instead of describe. A null list writes nothing.
     */
    public static void writePackets(TextBuffer3 buffer, Vector list, boolean isInterop)
    {
        for (int i = 0; list != null && i < list.size(); i++)
        {
            PgpPacket packet = (PgpPacket) list.get(i);
            buffer.append(isInterop ? packet.toString() : packet.describe());
            buffer.append("\r\n");
        }
    }

    // Statics

    public static boolean isPartialLengthByte(byte length)
    {
        // Partial-length first bytes run from 224 to 254; 255 introduces a 4-byte length.
        int temp = length & 0xFF;
        return (temp > 223 && temp < 255);
    }

    /**
     * With isLengthByte set, returns how many length bytes follow the first one instead of the
     * length itself.
     */
    public static int decodeLength(byte[] buffer, boolean newFormat, boolean isLengthByte)
    {
        int length = 0;
        int temp = (buffer[0] & 0xFF);

        if (newFormat)
        {
            if (isPartialLengthByte(buffer[0]))
            {
                // The low 5 bits give a power of two: 225 gives 1 << 1 = 2 bytes.
                length = (1<<(temp&0x1F));
                return (isLengthByte) ? 0 : length;
            }
            else if (temp >= 192 && temp <= 223)
            {
                // Two-byte form: 0xC5 0x10 gives ((197 - 192) << 8) + 16 + 192 = 1488.
                length = (temp-192);
                length <<= 8;
                length += ((buffer[1] & 0xFF));
                length += 192;
                return (isLengthByte) ? 1 : length;
            }
            else if (temp == 255)
            {
                return (isLengthByte) ? 4 : PgpUtil.readInt(buffer, 1, 4);
            }
            else
            {
                // single length byte
                return (isLengthByte) ? 0 : temp;
            }
        }
        else
        {
            // Old format
            int lengthType = temp & 0x3;
            // The low two bits of the first byte are the length type: types 0, 1 and 2 are
            // followed by 1, 2 and 4 length bytes, and type 3 returns -1.
            if (lengthType < 3)
            {
                int size = (lengthType == 2) ? 2 : 1;
                size += lengthType;

                return (isLengthByte) ? size : PgpUtil.readInt(buffer, 1, size);
            }

            // Length type 3 is not supported
            return -1;
        }
    }

    public static void writeLength(TextBuffer3 buffer, int length, boolean allowPartialBody)
    {
        // Writes only a partial-length byte; decodeLength reads 241 as 1 << (241 & 0x1F) = 0x20000
        // bytes.
        if (allowPartialBody && (length >= 0x20000) )
        {
            buffer.append((byte)(241));
        }
        else if (length > 8383)
        {
            // 8383 is the largest two-byte length, (31 << 8) + 255 + 192. Above it, the 255 marker
            // and a 4-byte length follow.
            buffer.append((byte)(255));
            PgpUtil.writeInt(buffer, (length), 4);
        }
        else if (length >= 192)
        {
            // Inverse of the two-byte decode: 1488 becomes 1296 and is written as 197 (0xC5)
            // followed by 0x10.
            length -= 192;
            int i = (length>>8)+192;
            buffer.append((byte)(i));
            buffer.append((byte)(length&0xFF));
        }
        else
        {
            // single length byte
            buffer.append((byte)(length & 0xFF));
        }
    }

    /**
     * A null or empty list writes nothing, not even the name.
     */
    protected static void writeNamedList(String name, Vector list, TextBuffer3 buffer)
    {
        if (list == null || list.size() <= 0)
        {
            return;
        }

        buffer.append("\r\n\t");
        buffer.append(name);
        buffer.append(": ");

        for (int i = 0; i < list.size(); i++)
        {
            PgpPacket packet = (PgpPacket) list.get(i);

            buffer.append("\r\n\t\t");
            buffer.append(packet.toString());
        }
    }
    
    /**
     * Calls getBytes, so a pending body is encoded as a side effect.
     */
    public String describe()
    {
        TextBuffer3 temp = new TextBuffer3();

        temp.set(getBytes(), getLength());

        textBuffer.clear();
        textBuffer.set((subpacket) ? "subpacket type:\t" : "packet tag:\t");
        textBuffer.append(tag);
        
        textBuffer.append(",\t");

        if (subpacket)
        {
            textBuffer.append("critical:\t");
            textBuffer.append((critical) ? "True" : "False");
            textBuffer.append(",\t");
        }

        textBuffer.append((subpacket) ? PgpUtil.subpacketTypeName(tag) : PgpUtil.packetTagName(tag));

        textBuffer.append(",\tlen: ");
        textBuffer.append(temp.size());

        return textBuffer.asString();
    }

    @Override
    public String toString()
    {
        return describe();
    }
}
