/*
 * Reads and writes BER-encoded ASN.1 elements using single-byte tags. For reading, an instance
 * walks `data` from `offset` up to `limit`. Each `readHeader` call sets `tag`, `length`,
 * `indefinite` and `endOfContent` for the next element, and the read methods then consume its
 * content. `openConstructed` and `closeConstructed` must be called as a pair to step into a
 * constructed element and back out. For writing, the no-argument constructor creates an output
 * buffer that the write methods fill with tag-length-value triples. `buildOutput` then optionally
 * wraps that buffer in `outTag`, and a parent codec can wrap a child's buffer through
 * `writeChild`.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class AsnCodec {
    /**
     * The reader's buffer. `readByte` and `peekByte` fail with code 447 once `offset` reaches
     * `limit`, so `limit` can end reading before the end of the buffer.
     */
    protected byte[] data = BaseOptions.EMPTY_BYTES;
    protected int offset = 0;
    /**
     * Cache for `seekTo`: `markOffset` is where element number `markIndex` starts, so a forward
     * seek can resume from there instead of from the beginning.
     */
    private int markOffset = 0;
    private int markIndex = 0;
    protected int limit = 0;

    protected int tag = 0;
    protected int length = 0;
    protected boolean indefinite = false;
    /**
     * Set only by the parent-aware constructor, from the parent's `indefinite` flag just after the
     * opened element's header was read. `closeConstructed` uses it to skip the two end-of-contents
     * octets.
     */
    protected boolean constructed = false;
    protected boolean endOfContent = false;

    /**
     * Tag that `buildOutput` and `writeChild` place around the output buffer. Zero means the
     * buffer is emitted with no header.
     */
    private int outTag = 0;
    private ByteArrayOutputStream out = null;

    /**
     * Reader that created this one in `openConstructed`; `closeConstructed` hands this reader's
     * final offset back to it.
     */
    protected AsnCodec parent = null;

    /**
     * When false, `buildOutput` writes an indefinite-length header and end-of-contents octets
     * instead of a definite length.
     */
    boolean definiteLength = true;

    /**
     * Set by `writeEncoded`. When it is nonzero, `buildOutput` uses the indefinite form and
     * reports this value shifted by its two header bytes.
     */
    int lengthOffset = 0;

    /**
     * Used by `openConstructed`: it shares the parent's buffer, and the caller then adjusts
     * `offset` and `limit`.
     */
    AsnCodec(byte[] data, int outTag, AsnCodec parent) {
        this.data = data;
        this.outTag = outTag;

        constructed = parent.indefinite;

        limit = data.length;

        this.parent = parent;
    }

    AsnCodec(byte[] data, int outTag) {
        this.data = data;
        this.outTag = outTag;

        limit = data.length;
    }

    AsnCodec(byte[] data) {
        this.data = data;
        limit = data.length;
    }

    int getTag() {
        return tag;
    }

    boolean isAtEnd() throws PgpException {
        return !hasMore();
    }

    /**
     * Looks at the next header and then restores `offset`, `length` and `tag`. `indefinite` and
     * `endOfContent` keep the values from the peeked header. Running out of data (code 447) counts
     * as no more elements, while other decoding errors are rethrown.
     */
    protected boolean hasMore() throws PgpException {
        int savedOffset = offset;
        int savedLength = length;
        int savedTag = tag;

        boolean result;
        try {
            if (offset < limit) {
                readHeader();

                //end of constructed type
                if (endOfContent) {
                    result = false;

                } else if (constructed) {
                    result = true;

                } else {
                    // A primitive element counts as present only if its last content byte is
                    // inside `data`. For example, offset 2 with length 3 and 5 bytes of data gives
                    // 4 < 5, which is true.
                    result = offset + length - 1 < data.length;
                }
            } else {
                result = false;
            }
        } catch (PgpException ex) {
            if (ex.getCode() == 447) {
                result = false;
            } else {
                throw ex;
            }
        }

        offset = savedOffset;
        length = savedLength;
        tag = savedTag;

        return result;
    }

    /**
     * Replaces the buffer with a copy of the next element's content only and resets every
     * position, so later reads start at the first inner element.
     */
    void trimToElement() throws PgpException {
        readHeader();
        if (offset + length > data.length) {
            throw new PgpException(447, "No more data.");
        }
        byte[] inner = new byte[length];
        System.arraycopy(data, offset, inner, 0, length);
        data = inner;
        limit = length;

        markOffset = markIndex = offset = 0;
    }

    /**
     * Prints each number as an unsigned 32-bit value, joined with dots. For example, {1, 2, -1}
     * becomes "1.2.4294967295".
     */
    static String formatOid(int arr[]) {
        StringBuffer ret = new StringBuffer();
        for (int q = 0, size = arr.length; q != size; q++) {
            long val = ((long) arr[q]) & 0xffffffffL;
            ret.append(val);
            if (q < size - 1) {
                ret.append('.');
            }
        }
        return ret.toString();
    }

    /**
     * Return a new Asn stream of the same type as this one, but based on the
     * content of the next element.
     *
     * @return the new Asn stream
     */
    AsnCodec contentReader() throws PgpException {
        // The new reader has no parent and its own copy of the content, so reading it does not
        // move this reader.
        return new AsnCodec(readContent(), tag);
    }

    /**
     * Read and return the element at <code>index</code>, starting from position
     * 0 and incrementing for each element.
     *
     * @param index the element to return
     * @return the subtree that was found.
     */
    AsnCodec readSubtree(int index) throws PgpException {
        return new AsnCodec(readBytesAt(index), tag);
    }

    /**
     * Decodes the content as a big-endian two's-complement integer. Contents longer than 4 bytes
     * are accepted only if the extra leading bytes are zero. For example, FF 7F starts from -1:
     * (-1 << 8) | 0xFF is still -1, and then (-1 << 8) | 0x7F gives -129.
     */
    int readInt() throws PgpException {
        int ret = 0;
        readHeader();

        if (length > 4) {
            for (int i = 0; i < length - 4; i++) {
                if (readByte() != 0) {
                    throw new PgpException(446,
                            "Error decoding.");
                }
            }
        }

        // If the sign bit of the first kept byte is set, starting from all ones makes each shift
        // keep the high bits set, which sign-extends results shorter than 4 bytes.
        if ((peekByte() & 0x80) != 0) {
            ret = -1;
        }

        for (int i = 0; i < Math.min(length, 4); i++) {
            ret <<= 8;
            ret |= readByte();
        }
        return ret;
    }

    byte[] readBytesAt(int index) throws PgpException {
        seekTo(index);
        return readContent();
    }

    /**
     * The inner reader starts at this element's content and shares the buffer. A definite length
     * bounds it at the content end. An indefinite element keeps the full limit, and the inner
     * reader then stops at the end-of-contents octets. Calling `closeConstructed` on the inner
     * reader is what moves this reader past the element.
     */
    protected AsnCodec openConstructed() throws PgpException {
        readHeader();

        AsnCodec inner = new AsnCodec(data, tag, this);
        inner.offset = offset;
        if (!indefinite) {
            inner.limit = offset + length;
        }

        return inner;
    }

    /**
     * The inner reader must have no elements left. For an indefinite element the two
     * end-of-contents octets are skipped before the offset is copied to the parent. For a definite
     * element, the end of the content is already the end of the element.
     */
    protected void closeConstructed() throws PgpException {
        if (!isAtEnd()) {
            throw new PgpException(446, "Error decoding.");
        }

        if (constructed) {
            offset += 2;
        }
        if (parent != null) {
            parent.offset = offset;
        }
    }

    /**
     * A definite-length element is copied out and consumed. An indefinite element is treated as a
     * series of segments whose contents are joined in order.
     */
    byte[] readContent() throws PgpException {
        readHeader();
        if (!indefinite) {
            if (offset + length > data.length) {
                throw new PgpException(447, "No more data.");
            }
            byte[] ret = new byte[length];
            System.arraycopy(data, offset, ret, 0, length);
            offset += length;
            return ret;
        }

        // multi-part OCTET STRING
        if ((tag | 0x20) == 0) {
            throw new PgpException(446, "Error decoding.");
        }

        // make a pretend context to aggregate the octet strings
        offset -= 2;
        AsnCodec codec = openConstructed();

        ByteArrayBuilder bos = new ByteArrayBuilder();
        // Each segment goes through `readContent` again, so segments that are themselves
        // indefinite are joined recursively.
        while (!codec.isAtEnd()) {
            byte[] str = codec.readContent();
            bos.append(str);
        }
        codec.closeConstructed();

        return bos.toByteArray();
    }

    /**
     * The first content byte gives the number of unused bits in the last byte. The check rejects
     * empty content and counts above 7.
     */
    byte[] readBitString() throws PgpException {
        byte[] str = readContent();
        if ((length == 0) || (str[0] > 7)) {
            throw new PgpException(446, "Error decoding.");
        }
        return str;
    }

    int[] readOidAt(int index) throws PgpException {
        seekTo(index);
        return readOid();
    }

    String readOidString() throws PgpException {
        return formatOid(readOid());
    }

    /**
     * Each subidentifier is base-128, and a byte's high bit means more bytes follow. Slot 0 is
     * left free because the first encoded subidentifier holds two arcs. For example, 2A 86 48
     * yields 42 and then (6 << 7) + 0x48 = 840, and the split at the end turns this into {1, 2,
     * 840}.
     */
    int[] readOid() throws PgpException {
        final int MaxObjID = 255;
        // This local variable hides the `offset` field and counts the filled slots of `numbers`.
        int offset = 1;
        int[] numbers = new int[MaxObjID];
        readHeader();
        if (this.length == 0) {
            // an empty OID
            return new int[] {0};
        }
        int len = this.length;
        while (len > 0) {
            int num = 0;
            int c;
            do {
                c = readByte();
                // If any of the top seven bits are set, the next shift by 7 would overflow 32
                // bits, so the input is rejected first.
                if ((num & 0xfe000000) != 0) {
                    throw new PgpException(446,
                            "Error decoding: subidentifier too long.");
                }
                num = (num << 7) + (c & ~0x80);
                --len;
            } while ((c & 0x80) != 0);
            if (offset == MaxObjID) {
                throw new PgpException(446,
                        "Error decoding: MaxObjID value ("
                                + MaxObjID
                                + ") has been reached.");
            }
            numbers[offset++] = num;
        }

        int[] result = new int[offset];
        System.arraycopy(numbers, 0, result, 0, offset);
        numbers = result;

        int x = numbers[1];
        // A value below 80 is split as x / 40 and x % 40. Anything larger means first arc 2, so
        // 100 becomes {2, 20}.
        numbers[0] = (x >= 0 && x < 80) ? x / 40 : 2;
        numbers[1] = (x >= 0 && x < 80) ? x % 40 : x - 80;

        return numbers;
    }

    String readOidStringAt(int index) throws PgpException {
        return formatOid(readOidAt(index));
    }

    void readNull() throws PgpException {
        readHeader();
        if (length != 0) {
            throw new PgpException(446,
                    "Error decoding: malformed NULL.");
        }
    }

    // high tag numbers (> 30) are not supported
    void readHeader() throws PgpException {
        // Only single-byte tags are read. Low five bits that are all ones announce a multi-byte
        // tag number, which is rejected with code 305.
        tag = readByte();

        if ((tag & 0x1f) == 0x1f) {
            throw new PgpException(305,
                    "Unsupported version.");
        }
        readLength();
    }

    /**
     * Handles three forms: the short form (below 0x80), the long form with 1 to 4 length octets,
     * and 0x80 for indefinite length. For example, 82 01 00 gives length 256.
     */
    void readLength() throws PgpException {
        int b2 = readByte();

        // two zero octets: end-of-contents
        endOfContent = (tag & ~0x20) == 0 && (b2 & ~0x20) == 0;

        if (endOfContent) {
            return;
        }

        if ((b2 & 0x80) > 0) {
            b2 &= ~0x80;
            byte b = (byte) b2;//number of length octets

            indefinite = b == 0;

            if (indefinite) {
                return;
            }

            // at most four length octets
            if (b > 4) {
                throw new PgpException(446,
                        "Error decoding.");
            }

            length = 0;
            for (int i = 0; i < b; ++i) {
                length <<= 8;
                length |= readByte();
            }

        } else {
            indefinite = false;
            length = b2;
        }

        // Four length octets with the top bit set produce a negative int, which is rejected here.
        if (length < 0) {
            throw new PgpException(446, "Error decoding.");
        }
    }

    protected int peekByte() throws PgpException {
        if (offset < limit) {
            return data[offset] & 0xff;
        }

        throw new PgpException(447, "No more data.");
    }

    int getOffset() {
        return offset;
    }

    int readByte() throws PgpException {
        if (offset < limit) {
            return data[offset++] & 0xff;
        }

        throw new PgpException(447, "No more data.");
    }

    /**
     * Leaves `offset` at the start of element `index`, counting from 0 at the buffer start.
     * Seeking backwards restarts from zero, and seeking forwards continues from the cached mark.
     * For example, `seekTo(2)` after `seekTo(1)` reads only one header.
     */
    void seekTo(int index) throws PgpException {
        if (index < markIndex) {
            markOffset = markIndex = 0;
        }

        offset = markOffset;

        while (markIndex < index) {
            readHeader();
            offset += length;
            ++markIndex;
        }

        markOffset = offset;
    }

    /**
     * Writer constructor: only this constructor creates `out`, and every write method needs it.
     */
    AsnCodec() {
        out = new ByteArrayOutputStream();
    }

    /**
     * Create an OID given a string
     */
    static int[] parseOid(String oid) {
        final int MAX_ALLOWED = 255;
        int[] oidInts = new int[MAX_ALLOWED];

        int allowed = 0;
        int strStart = 0;
        int strEnd = 0;

        String value = oid;
        int numLength = value.length();

        while (strStart < numLength) {
            // numberOfLeadingNonNumericChars
            for (strEnd = strStart; strEnd < numLength; strEnd++) {
                if (Character.isDigit(value.charAt(strEnd))) {
                    break;
                }
            }

            // numberOfNumericChars
            for (strStart = strEnd; strStart < numLength; strStart++) {
                if (!Character.isDigit(value.charAt(strStart))) {
                    break;
                }
            }

            if (strEnd == strStart) {
                // no additional numbers to parse
                break;
            }
            oidInts[allowed++] = (int) Long.parseLong(value.substring(strEnd,
                    strStart));
        }

        int[] result = new int[allowed];
        System.arraycopy(oidInts, 0, result, 0, allowed);

        return result;
    }

    void setTag(int tag) {
        this.outTag = tag;
    }

    /**
     * Appends `value.data` unchanged. A nonzero `value.offset` is stored as `lengthOffset`, moved
     * by the bytes already in `out`, which makes `buildOutput` switch to the indefinite form.
     */
    void writeEncoded(ByteCursor4 value) throws PgpException {
        if (value.offset > 0) {
            lengthOffset = value.offset + out.size();
        }
        try {
            out.write(value.data);
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    void writeRaw(byte[] content) throws PgpException {
        try {
            out.write(content);
        } catch (IOException ex) {
            throw new PgpException(ex);
        }
    }

    void writeOctetString(byte[] octets) throws PgpException {
        writeTlvBytes(octets, 0x04);
    }

    void writeInteger(int x) throws PgpException {
        writeIntegerTagged(x, 0x02);
    }

    void writeTagged(byte[] value, int tag) throws PgpException {
        writeTlvBytes(value, tag);
    }

    void writeNull() throws PgpException {
        writeEmptyTag(0x05);
    }

    void writeOid(String oid, int tag) throws PgpException {
        int[] oidInts = parseOid(oid);
        writeOidContent(oidInts, tag);
    }

    void writeOid(String oid) throws PgpException {
        int[] oidInts = parseOid(oid);
        writeOidContent(oidInts, 0x06);
    }

    void setSequenceTag() {
        outTag = 0x30;
    }

    /**
     * Writes the shortest two's-complement form by dropping leading bytes while the top nine bits
     * are all 0 or all 1. For example, 127 becomes 02 01 7F, and 128 stops at 2 bytes and becomes
     * 02 02 00 80.
     */
    void writeIntegerTagged(int value, int tag) throws PgpException {
        int mask = 0xff800000;
        int byteCount = 4;
        while (((value & mask) == 0 || (value & mask) == mask)
                && byteCount > 1) {
            --byteCount;
            value <<= 8;
        }

        try {
            writeTagAndLength(out, tag, byteCount);
        } catch (IOException e) {
            throw new PgpException(e);
        }
        mask = 0xff000000;
        while (byteCount > 0) {
            // Each round emits the current top byte and then shifts the next byte up into its
            // place.
            out.write((byte) ((value & mask) >>> 24));
            value <<= 8;
            --byteCount;
        }
    }

    void writeTlvBytes(byte[] bytes, int tagNo) throws PgpException {
        if (bytes == null) {
            throw new PgpException(445, "Error encoding.");
        }

        try {
            writeTagAndLength(out, tagNo, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    void writeUnsignedInteger(byte[] bytes) throws PgpException {
        writeUnsignedTagged(bytes, 0x02);
    }

    /**
     * A leading zero is added when the first byte has its high bit set, so the value reads as
     * positive. For example, {0x80, 0x01} gives 02 03 00 80 01. A single-byte array is never
     * padded.
     */
    void writeUnsignedTagged(byte[] bytes, int tagNo) throws PgpException {
        if (bytes == null) {
            throw new PgpException(445, "Error encoding.");
        }
        boolean pad = bytes.length > 1 && (bytes[0] & 0xff) >= 0x80;

        try {
            writeTagAndLength(out, tagNo, bytes.length + (pad ? 1 : 0));
            if (pad) {
                out.write(0x00);
            }
            out.write(bytes);
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    /**
     * Always adds a leading zero byte whatever the first byte is. For example, {0x05} is written
     * with content 00 05.
     */
    void writeNonNegative(byte[] m, int tag) throws PgpException {
        if ((m == null) || (m.length == 0)) {
            throw new PgpException(445, "Error encoding.");
        }
        byte[] x = new byte[m.length + 1];
        x[0] = 0;
        System.arraycopy(m, 0, x, 1, m.length);
        writeTlvBytes(x, tag);
    }

    /**
     * The first byte must be an unused-bit count of 0 to 7, and the array must not be empty.
     */
    void writeBitString(byte[] b, int tag) throws PgpException {
        if ((b == null) || (b.length == 0) || (b[0] > 7)) {
            throw new PgpException(445, "Error encoding.");
        }
        writeTlvBytes(b, tag);
    }

    void writeEmptyTag(int tag) throws PgpException {
        try {
            writeTagAndLength(out, tag, 0);
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    /**
     * Encodes the first two arcs together as 40 * a + b, and each later arc as base-128 groups
     * with the high bit set on every byte except the last. For example, 840 becomes 86 48. A
     * string with fewer than two numbers produces a single zero byte, and any number after the
     * first is skipped.
     */
    private void writeOidContent(int[] oidInts, int tag) throws PgpException {
        int count = oidInts.length;
        int i = 0;

        // write the value of the int array into out
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (count < 2) {
            // except if there were no digits in the oid String
            bos.write(0);
            ++i;
        } else {
            bos.write(40 * oidInts[0] + oidInts[1]);
            i += 2;
        }

        while (i < count) {
            int value = oidInts[i++];
            // Values from 0 to 126 fit in one byte with no continuation bit.
            if (0 <= value && value < 0x7f) {
                bos.write(value);
                continue;
            }

            // Finds the highest 7-bit group that has bits set. `ior` ends up as that group's mask
            // and `siftBits` as its shift.
            int ior = 0x7f;
            int siftBits = 0;
            int tmp = ior;
            int tmpBits = 0;
            while (tmp != 0) { // until the mask is shifted out of the int
                if ((value & tmp) != 0) {
                    ior = tmp;
                    siftBits = tmpBits;
                }
                tmp <<= 7;
                tmpBits += 7;
            }

            while (ior != 0x7f) {
                // The group at shift 28 has only four bits, so shifting its mask right gives
                // 0x1e00000. That is replaced by the full 7-bit mask for shift 21 so that no bits
                // are lost.
                if (ior == 0x1e00000) { // mask cut off at the top of the int
                    ior = 0xfe00000;
                }

                bos.write(((value & ior) >>> siftBits) | 0x80);
                ior >>>= 7;
                siftBits -= 7;
            }
            bos.write(value & ior);
        }

        byte[] bytes = bos.toByteArray();

        try {
            // Write the blocks of bytes with a tag and length prefix
            writeTagAndLength(out, tag, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    /**
     * Appends the child's buffer. If the child has a tag, it is placed in a header that always
     * uses the definite length of the child's buffer.
     */
    void writeChild(AsnCodec o) throws PgpException {
        try {
            if (o.outTag != 0) {
                writeTagAndLength(out, o.outTag, o.out.size());//out.size()取了后面的拼接的数据的长度
            }
            out.write(o.out.toByteArray());
        } catch (IOException e) {
            throw new PgpException(e);
        }
    }

    private static void writeTagAndLength(OutputStream s, int tag, int length)
            throws IOException {
        s.write(tag);
        writeLength(s, length);
    }

    private static void writeIndefiniteHeader(OutputStream s, int tag)
            throws IOException {
        s.write(tag);
        s.write(0x80);
    }

    /**
     * Lengths below 128 take one byte. Otherwise a count byte with the high bit set is followed by
     * the significant bytes, most significant first. For example, 300 becomes 82 01 2C.
     */
    private static void writeLength(OutputStream s, int length)
            throws IOException {
        if (length < 128) {
            s.write(length);

        } else {
            int octets = 0;
            for (int i = 0; i < 4; i++) {
                if ((length >>> (8 * i)) != 0) {
                    octets = i + 1;
                }
            }
            s.write(octets | 0x80);
            for (int i = octets; i > 0; --i) {
                s.write((length >>> (8 * (i - 1))) & 0xff);
            }
        }
    }

    void setDefiniteLength(boolean value) {
        this.definiteLength = value;
    }

    byte[] toByteArray() {
        return buildOutput().data;
    }

    /*
     * 序列化
     */
    ByteCursor4 buildOutput() throws PgpException {
        // With a tag, the buffer is wrapped either in a definite-length header or in tag, 0x80,
        // content and two zero bytes. A nonzero `ret.offset` is the signal to append those zero
        // bytes, so `definiteLength` false also leads to them through the `+ 2`. Without a tag,
        // the raw buffer and `lengthOffset` are returned.
        ByteCursor4 ret = new ByteCursor4();
        if (outTag != 0) {
            // out是一个ByteArrayOutputStream

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                if ((lengthOffset > 0) || !definiteLength) {
                    writeIndefiniteHeader(os, outTag);//两个字节
                    ret.offset = lengthOffset + 2;//plus 2

                } else {
                    writeTagAndLength(os, outTag, out.size());//out.size()取了后面的拼接的数据的长度
                }

                os.write(out.toByteArray());

                if (ret.offset != 0) {
                    os.write(new byte[2]);//plus 2
                }

                ret.data = os.toByteArray();

            } catch (IOException e) {
                throw new PgpException(e);
            }

        } else {
            ret.data = out.toByteArray();
            ret.offset = lengthOffset;
        }

        return ret;
    }

    // Names callers use for the members above.
    void writeRaw(ByteCursor4 value) throws PgpException { writeEncoded(value); }
    void append(byte[] content) throws PgpException { writeRaw(content); }
    void write(byte[] content) throws PgpException { writeRaw(content); }
    byte[] getEncoded() throws PgpException { return toByteArray(); }
    void wrap(int tag) { setTag(tag); }
    void decode() throws PgpException { trimToElement(); }
    int getPosition() { return getOffset(); }
    AsnCodec child(int index) throws PgpException { return readSubtree(index); }
    byte[] childBytes(int index) throws PgpException { return readBytesAt(index); }
    byte[] getBytes() throws PgpException { return readContent(); }
    int getInt() throws PgpException { return readInt(); }
    String getOid() throws PgpException { return readOidString(); }

    /**
     * Returns the position of the end-of-contents octets that close the indefinite element whose
     * content begins at `start`. Each nested indefinite header raises `depth` and each
     * end-of-contents lowers it. With no match, reading runs out and code 447 is thrown.
     */
    private static int findEndOfContents(byte[] data, int start) throws PgpException {
        // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
        AsnCodec walker = new AsnCodec(data);
        walker.offset = start;
        int depth = 0;
        while (true) {
            int at = walker.offset;
            walker.readHeader();
            if (walker.endOfContent) {
                if (depth == 0) {
                    return at;
                }
                --depth;
            } else if (walker.indefinite) {
                ++depth;
            } else {
                walker.offset += walker.length;
            }
        }
    }

    /**
     * Tests whether the data in <code>byte[]</code> is a well-formed BER
     * structure, descending into constructed elements and following siblings.
     *
     * @return <code>boolean</code> of whether the data is well-formed.
     */
    public static boolean isWellFormed(byte[] b) {
        // Works through a queue of byte slices, reading each slice as one element followed by its
        // siblings. The content of a constructed element and any remaining sibling bytes are
        // queued again. Any exception, overrun or missing terminator returns false.
        Vector seq = new Vector();
        seq.add(b);

        while (seq.size() > 0) {
            byte[] data = (byte[]) seq.get(0);
            seq.removeElementAt(0);

            try {
                AsnCodec context = new AsnCodec(data);

                context.readHeader();

                int length = context.length;

                byte[] contentBytes = null;
                byte[] remBytes = null;

                if (context.indefinite) {
                    boolean eof = false;
                    int c_off = context.offset;
                    int c_limit = context.limit - 1;
                    // The scan starts at the terminator found by the structural walk. `c_limit` is
                    // `limit` - 1 so that `c + 1` stays inside the slice.
                    for (int c = findEndOfContents(context.data, c_off); c < c_limit; c++) {
                        // end-of-contents terminator
                        byte b1 = context.data[c];
                        byte b2 = context.data[c + 1];

                        eof = ((b1 & ~0x20) == 0) && ((b2 & ~0x20) == 0);
                        if (eof) {
                            if ((context.tag & 0x20) == 0x20 && c > context.offset) {
                                contentBytes
                                        = ByteUtils.slice(context.data,
                                                context.offset, c - context.offset);
                            }

                            // Bytes after the two end-of-contents octets are siblings and are
                            // checked as a separate slice.
                            if (c + 2 < context.limit) {
                                remBytes = ByteUtils.slice(context.data, c + 2, context.limit - c - 2);
                            }

                            break;
                        }
                    }

                    if (eof == false) {
                        return false;
                    }
                } else {
                    // Content that runs past the end of the slice makes the data malformed.
                    if (context.offset + length > context.limit) {
                        return false;
                    }

                    // descend only into constructed elements
                    if ((context.tag & 0x20) == 0x20 && length > 0) {
                        contentBytes
                                = ByteUtils.slice(context.data,
                                        context.offset, length);
                    }

                    if (context.offset + length < context.limit) {
                        remBytes = ByteUtils.slice(context.data, context.offset + length,
                                context.limit - context.offset - length);
                    }
                }

                // content
                if (contentBytes != null) {
                    seq.add(contentBytes);
                }

                // elements following this one
                if (remBytes != null) {
                    seq.add(remBytes);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
}
