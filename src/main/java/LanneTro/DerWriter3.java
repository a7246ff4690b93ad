/*
 * Reads and writes ASN.1 BER tag-length-value encodings. Reading works on a window of a byte array
 * (data, pos, limit): readHeader and readLength decode one header into the shared tag, length,
 * indefinite and endOfContents fields, and each read method then consumes the content those fields
 * describe; seekElement finds the n-th sibling, and subtree readers are built over an element's
 * content. Writing appends encoded elements to an internal buffer, and finish wraps that buffer in
 * a tagNumber header of definite or indefinite length. isWellFormed checks a whole encoding
 * breadth-first. Failures raise EncodingException2 with a code, 447 meaning the data ran out.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DerWriter3 {
    /**
     * Reader window: bytes are read from data between pos and limit, and limit may end before
     * data.length when the reader covers one element inside a larger array.
     */
    protected byte[] data  = ByteConstants.EMPTY_BYTES;
    protected int    pos   = 0;

    /**
     * Cache for seekElement: the start position of element savedIndex, so forward seeks resume
     * from there instead of from position 0.
     */
    private int      savedPos   = 0;
    private int      savedIndex = 0;
    protected int    limit      = 0;
    /**
     * tag and length hold the header decoded last by readHeader; most read methods take them as
     * the element they just consumed.
     */
    protected int    tag        = 0;
    protected int    length     = 0;

    /**
     * Set by readLength: indefinite for a lone 0x80 length byte, endOfContents for a tag/length
     * pair that masks to zero; constructed marks a reader opened inside an indefinite parent and
     * makes skipEndOfContents step over the two end bytes.
     */
    protected boolean         indefinite      = false;
    protected boolean         constructed     = false;
    protected boolean         endOfContents   = false;

                                                             /**
                                                              * tagNumber is the outer tag a writer wraps its
                                                              * buffer in (0 means no wrapper), or the tag of the
                                                              * element a subtree reader was built from.
                                                              */
                                                             private int    tagNumber       = 0;
                                                             /**
                                                              * Output of the write methods; only the no-argument
                                                              * constructor and reset create it, so readers made
                                                              * by the other constructors cannot write.
                                                              */
                                                             private ByteArrayOutputStream buffer = null;
                                                             /**
                                                              * Reader this one was opened from; skipEndOfContents
                                                              * copies the final position back into it.
                                                              */
                                                             protected DerWriter3      parent   = null;
                                                                 /**
                                                                  * When false, finish always uses the
                                                                  * indefinite-length form.
                                                                  */
                                                                 boolean        compactLength = true;
                                                             /**
                                                              * Nonzero once writeEncoded has stored data carrying
                                                              * an offset; holds that piece's position inside
                                                              * buffer and forces finish into the indefinite form.
                                                              */
                                                             int            lengthAdjust     = 0;

                                                             /**
                                                              * Child reader over the parent's array, used by
                                                              * openSubtree; it is marked constructed when the
                                                              * parent's last header was indefinite.
                                                              */
                                                             DerWriter3(byte[] data, int tagNumber, DerWriter3 parent) {
        this.data      = data;
        this.tagNumber = tagNumber;
        this.constructed = (parent.indefinite == true);
        this.limit     = data.length;
        this.parent    = parent;
    }

                                                             /**
                                                              * Reader over a copied element content, carrying
                                                              * that element's tag; used by the readSubtree
                                                              * methods.
                                                              */
                                                             DerWriter3(byte[] data, int tagNumber) {
        this.data      = data;
        this.tagNumber = tagNumber;
        this.limit     = data.length;
    }

                                                             DerWriter3(byte[] data) {
        this.data  = data;
        this.limit = data.length;
    }

                                                             /**
                                                              * Turns the object into an empty writer with a fresh
                                                              * buffer and clears the reader state; compactLength,
                                                              * lengthAdjust and the header flags keep their
                                                              * values.
                                                              */
                                                             void reset() {
        buffer = new ByteArrayOutputStream();
        data = ByteConstants.EMPTY_BYTES;
        tagNumber = 0;
        parent = null;

        pos = 0;
        savedPos = 0;
        savedIndex = 0;
        limit = 0;
        tag = 0;
        length = 0;
    }

                                                             int getTagNumber() {
        return tagNumber;
    }

                                                             int getTag() {
        return tag;
    }

                                                             /**
                                                              * Extends the readable data, with null counted as
                                                              * empty. The new array is sized from limit, so limit
                                                              * must equal data.length beforehand, as after the
                                                              * one-argument constructor or compact.
                                                              */
                                                             void appendBytes(byte[] addedBytes) {
        if (addedBytes == null) {
            addedBytes = new byte[0];
        }

        byte[] oldData = data;

        limit = limit + addedBytes.length;

        this.data = new byte[limit];

        System.arraycopy(oldData, 0, this.data, 0, oldData.length);
        System.arraycopy(addedBytes, 0, this.data, oldData.length, addedBytes.length);
    }

                                                             /**
                                                              * Returns the negation of hasMoreContent: true when
                                                              * no further element starts at pos, which is why
                                                              * readContent loops while !hasMore() and
                                                              * skipEndOfContents throws while content remains.
                                                              */
                                                             boolean hasMore() throws EncodingException2 {
        return hasMoreContent() == false;
    }

    /**
     * Peeks one header without consuming it: pos, length and tag are restored afterwards, though
     * indefinite and endOfContents keep the peeked values. An end-of-contents pair gives false, an
     * indefinite header true, and a definite one true only if its content ends inside data.
     * Example: data 02 01 05 at pos 0 reads tag 2, length 1, pos 2, and 2 + 1 - 1 < 3 gives true.
     */
    protected boolean hasMoreContent() throws EncodingException2 {
        int startPos = pos;
        int startLength = length;
        int startTag = tag;

        boolean result;

        try {
            if (pos < limit) {
                readHeader();

                if (endOfContents) {
                    result = false;
                } else {
                    if (indefinite) {
                        result = true;
                    } else {
                        result = pos + length - 1 < data.length;
                    }
                }
            } else {
                result = false;
            }
        } catch (EncodingException2 e) {
            // Running out of bytes mid-header means no element; other decoding errors propagate.
            if (e.getCode() == 447) {
                result = false;
            } else {
                throw e;
            }
        }

        pos = startPos;
        length = startLength;
        tag = startTag;

        return result;
    }

                                                             /**
                                                              * Discards the bytes already read so the rest start
                                                              * at index 0; savedPos and savedIndex are left
                                                              * unchanged.
                                                              */
                                                             void compact() {
        limit = limit - pos;
        byte[] oldData = data;
        data = new byte[limit];
        System.arraycopy(oldData, pos, data, 0, limit);
        pos = 0;
    }

                                                             /**
                                                              * Replaces the data with the content of the element
                                                              * at pos, so its children become elements 0, 1, ...
                                                              * for seekElement; the seek cache is reset because
                                                              * old positions no longer apply.
                                                              */
                                                             void truncateToLength() throws EncodingException2 {
        readHeader();

        if (pos + length > data.length) {
            throw new EncodingException2(447, "No more data.");
        }

        byte[] newData = new byte[length];
        System.arraycopy(data, pos, newData, 0, length);
        data = newData;
        limit = length;
        savedPos = savedIndex = 0;
        pos = 0;
    }

                                                             /**
                                                              * Joins the arcs with dots, masking each to an
                                                              * unsigned value so an int with the top bit set
                                                              * prints as positive, e.g. -1 becomes 4294967295; an
                                                              * empty array gives an empty string.
                                                              */
                                                             static String formatOid(int[] oid) {
        StringBuffer result = new StringBuffer();

        int length = oid.length;

        for (int i = 0; i < length; i++) {
            result.append(oid[i] & 0xFFFFFFFFl);

            if (i < length - 1) {
                result.append('.');
            }
        }

        return result.toString();
    }

                                                             /**
                                                              * Returns null instead of throwing when no element
                                                              * follows at pos; the new reader gets a copy of the
                                                              * content and the element's tag.
                                                              */
                                                             DerWriter3 readSubtreeIfPresent() throws EncodingException2 {
        DerWriter3 result = null;

        if (hasMoreContent()) {
            result = new DerWriter3(readContent(), tag);
        }

        return result;
    }

                                                             DerWriter3 readSubtree() throws EncodingException2 {
        return new DerWriter3(readContent(), tag);
    }

                                                             DerWriter3 readSubtreeAt(int index) throws EncodingException2 {
        return new DerWriter3(readContentAt(index), tag);
    }

                                                             /**
                                                              * Null means the element at index is absent or
                                                              * reading it failed with errorCode; any other code
                                                              * is rethrown, which compiles without a throws
                                                              * clause only because EncodingException2 is
                                                              * unchecked.
                                                              */
                                                             DerWriter3 readSubtreeIfError(int index, int errorCode) {
        DerWriter3 result = null;

        try {
            byte[] contents = readContentIfError(index, errorCode);

            if (contents == null) {
                result = null;
            } else {
                result = new DerWriter3(contents, tag);
            }
        } catch (EncodingException2 e) {
            if (e.getCode() == errorCode) {
                result = null;
            } else {
                throw e;
            }
        }

        return result;
    }

                                                             int readIntAt(int index) throws EncodingException2 {
        seekElement(index);
        return readInteger();
    }

                                                             /**
                                                              * Decodes a two's-complement integer into an int.
                                                              * Content longer than 4 bytes is accepted only if
                                                              * its extra leading bytes are zero; the kept bytes
                                                              * are shifted in on top of all ones or all zeros
                                                              * chosen by the first kept byte's top bit. Example:
                                                              * 02 02 FF 7F starts at 0xFFFFFFFF, stays
                                                              * 0xFFFFFFFF, then becomes 0xFFFFFF7F, i.e. -129.
                                                              */
                                                             int readInteger() throws EncodingException2 {
        readHeader();

        if (length > 4) {
            for (int i = 0; i < length - 4; i++) {
                if (readByte() != 0) {
                    throw new EncodingException2(446, "Error decoding.");
                }
            }
        }

        int result = (peekByte() & 128) != 0
                ? 0xffffffff
                : 0x00000000;

        for (int i = 0; i < Math.min(length, 4); i++) {
            result = (result << 8) | readByte();
        }

        return result;
    }

                                                             byte[] readContentAt(int index) throws EncodingException2 {
        seekElement(index);
        return readContent();
    }

                                                             /**
                                                              * Unlike readContentAt, a missing element (index at
                                                              * or past limit) or an error with errorCode gives
                                                              * null.
                                                              */
                                                             byte[] readContentIfError(int index, int errorCode) {
        byte[] result = null;

        try {
            seekElement(index);

            if (pos >= limit) {
                result = null;
            } else {
                result = readContent();
            }
        } catch (EncodingException2 e) {
            if (e.getCode() == errorCode) {
                result = null;
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * Returns a child reader that shares this array and starts at the content after the header
     * just read; for a definite length its limit is the content end, for an indefinite one it runs
     * to the array end and is closed by skipEndOfContents. This reader's pos stays just after the
     * header.
     */
    protected DerWriter3 openSubtree() throws EncodingException2 {
        readHeader();

        DerWriter3 result = null;
        result = new DerWriter3(data, tag, this);
        result.pos = pos;

        if (!indefinite) {
            result.limit = pos + length;
        }

        return result;
    }

    /**
     * Throws if an element still precedes the end marker; a constructed child steps over the two
     * end-of-contents bytes and hands the position back to its parent, which then continues after
     * the whole indefinite element.
     */
    protected void skipEndOfContents() throws EncodingException2 {
        if (!hasMore()) {
            throw new EncodingException2(446, "Error decoding.");
        }

        if (constructed) {
            pos += 2;
        }

        if (parent != null) {
            parent.pos = pos;
        }
    }

    /**
     * Returns the content octets of the next element and advances past it; a definite content
     * running past the array raises 447.
     */
    byte[] readContent() throws EncodingException2 {
        readHeader();

        byte[] value;

        if (!indefinite) {
            if (pos + length > data.length) {
                throw new EncodingException2(447, "No more data.");
            }

            value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
        } else {
            if ((tag | 32) == 0) {
                throw new EncodingException2(446, "Error decoding.");
            }

            // Steps back over the two header bytes (tag and 0x80) so openSubtree re-reads this
            // same header and places the child after it.
            pos -= 2;

            DerWriter3 sub = openSubtree();
            ByteBuffer5 buf = new ByteBuffer5();

            // Each inner element's content is read in turn and appended until the end marker,
            // joining the pieces of an indefinite element into one array; tag still holds the
            // outer element's tag afterwards.
            while (!sub.hasMore()) {
                buf.append(sub.readContent());
            }

            sub.skipEndOfContents();
            value = buf.toByteArray();
        }

        return value;
    }

                                                             /**
                                                              * The first content byte is the BIT STRING
                                                              * unused-bit count, so empty content or a count
                                                              * above 7 is rejected; the count byte stays in the
                                                              * returned array.
                                                              */
                                                             byte[] readBitString() throws EncodingException2 {
        byte[] result = readContent();

        if (length == 0 || result[0] > 7) {
            throw new EncodingException2(446, "Error decoding.");
        }

        return result;
    }

                                                             int[] readOidAt(int index) throws EncodingException2 {
        seekElement(index);
        return readOidValues();
    }

                                                             String readOid() throws EncodingException2 {
        return formatOid(readOidValues());
    }

                                                             /**
                                                              * Decodes base-128 subidentifiers, each ended by a
                                                              * byte without the 0x80 bit, into slots from index
                                                              * 1; the first subidentifier is then split into two
                                                              * arcs, below 80 as /40 and %40, otherwise as arc 2
                                                              * and value minus 80. Example: 2A 86 48 gives 42 and
                                                              * 6*128+72 = 840, so 1, 2, 840. Empty content gives
                                                              * {0}.
                                                              */
                                                             int[] readOidValues() throws EncodingException2 {
        int currPtr = 1;
        int tempOutput[] = new int[255];

        int result;
        int b;
        int total;

        readHeader();

        if (this.length == 0) {
            return new int[] { 0 };
        }

        int last = length;

        while (last > 0) {
            result = 0;

            do {
                b = readByte();

                // Checked before shifting: if any of the top 7 bits is set, the next 7-bit shift
                // would lose bits.
                if ((result & 0xfe000000) != 0) {
                    throw new EncodingException2(446, "Error decoding: subidentifier too long.");
                }

                result = (result << 7) + (b & 0x7f);

                last--;
            } while ((b & 0x80) != 0);

            // Slot 0 is reserved for the split, so at most 254 subidentifiers fit.
            if (currPtr == 255) {
                throw new EncodingException2(446, "Error decoding: MaxObjID value (255) has been reached.");
            }

            tempOutput[currPtr++] = result;
        }

        int[] objID;

        objID = new int[currPtr];
        System.arraycopy(tempOutput, 0, objID, 0, currPtr);
        total = objID[1];
        objID[0] = (total >= 0 && total < 80) ? total / 40 : 2;
        objID[1] = (total >= 0 && total < 80) ? total % 40 : total - 80;
        return objID;
    }

                                                             String readOidStringAt(int index) throws EncodingException2 {
        return formatOid(readOidAt(index));
    }

                                                             void readNull() throws EncodingException2 {
        readHeader();

        if (length != 0) {
            throw new EncodingException2(446, "Error decoding: malformed NULL.");
        }
    }

                                                             /**
                                                              * Reads a one-byte tag; low five bits of 31, the
                                                              * multi-byte tag form, are rejected with code 305.
                                                              */
                                                             void readHeader() throws EncodingException2 {
        tag = readByte();

        if ((tag & 0x1f) == 31) {
            throw new EncodingException2(305, "Unsupported version.");
        }

        readLength();
    }

                                                             /**
                                                              * Decodes short, long or indefinite length forms.
                                                              * Example: 82 01 F4 has n = 2 and gives length
                                                              * 0x01F4 = 500, while 0x80 alone sets indefinite and
                                                              * leaves length unchanged. Long forms over 4 bytes
                                                              * are rejected, and the final check rejects a 4-byte
                                                              * length whose top bit made the int negative.
                                                              */
                                                             void readLength() throws EncodingException2 {
        int firstLengthByte = readByte();

        // A pair whose bytes are both zero apart from bit 0x20 counts as end-of-contents;
        // indefinite and length then keep their previous values.
        endOfContents = (tag & 0xdf) == 0 && (firstLengthByte & 0xdf) == 0;

        if (endOfContents) {
            return;
        }

        if ((firstLengthByte & 0x80) > 0) {
            int n = (byte)(firstLengthByte & 0x7f);
            indefinite = (n == 0);

            if (indefinite) {
                return;
            }

            if (n > 4) {
                throw new EncodingException2(446, "Error decoding.");
            }

            length = 0;

            for (int i = 0; i < n; i++) {
                length = (length << 8) | readByte();
            }
        } else {
            indefinite = false;
            length = firstLengthByte;
        }

        if (length < 0) {
            throw new EncodingException2(446, "Error decoding.");
        }
    }

    /**
     * Like readByte but leaves pos in place.
     */
    protected int peekByte() throws EncodingException2 {
        int i;

        if (pos < limit) {
            i = data[pos] & 0xff;
        } else {
            throw new EncodingException2(447, "No more data.");
        }

        return i;
    }

                                                             int getPosition() {
        return pos;
    }

                                                             /**
                                                              * Returns the next byte as 0 to 255; reading at
                                                              * limit raises 447, which hasMoreContent treats as
                                                              * the end of data.
                                                              */
                                                             int readByte() throws EncodingException2 {
        int i;

        if (pos < limit) {
            i = data[pos++] & 0xff;
        } else {
            throw new EncodingException2(447, "No more data.");
        }

        return i;
    }

                                                             /**
                                                              * Moves pos to the start of sibling element index by
                                                              * skipping whole headers plus contents from the
                                                              * cached position; an index below the cached one
                                                              * restarts from position 0. Example: after
                                                              * seekElement(2), seekElement(3) skips only one
                                                              * element. Positions count from 0, so the elements
                                                              * must begin at the start of data, as after
                                                              * truncateToLength.
                                                              */
                                                             void seekElement(int index) throws EncodingException2 {
        if (index < savedIndex) {
            savedPos = savedIndex = 0;
        }

        pos = savedPos;

        while (savedIndex < index) {
            readHeader();
            pos = pos + length;
            savedIndex++;
        }

        savedPos = pos;
    }

                                                             /**
                                                              * Writer constructor; apart from reset, the only
                                                              * place the output buffer is created.
                                                              */
                                                             DerWriter3() {
        buffer = new ByteArrayOutputStream();
    }

                                                             /**
                                                              * Takes every run of digits as one arc and any other
                                                              * characters as separators, so "1.2.840" gives {1,
                                                              * 2, 840} and an empty string an empty array. Each
                                                              * run is parsed as a long and cast to int; more than
                                                              * 255 runs throw ArrayIndexOutOfBoundsException.
                                                              */
                                                             static int [] parseOid(String str){
        int [] buf = new int[255],
                res   = null;

        int bptr = 0,
                b1,
                b2,
                b3;

        for (b1 = 0, b2 = 0, b3 = str.length(); b1 < b3;) {
            for (; b1 < b3 && !Character.isDigit(str.charAt(b1)); ++b1) ;
            for (b2 = b1; b1 < b3 && Character.isDigit(str.charAt(b1)); ++b1) ;
            if (b2 != b1) {
                buf[bptr++] = (int)Long.parseLong(str.substring(b2, b1));
            }
        }

        res = new int[bptr];
        System.arraycopy(buf, 0, res, 0, bptr);

        return res;
    }

                                                             void setTagNumber(int tagNumber) {
        this.tagNumber = tagNumber;
    }

                                                             /**
                                                              * Appends already-encoded bytes. A positive offset
                                                              * is stored as offset plus the buffer size before
                                                              * the write, i.e. its position inside this buffer,
                                                              * and makes finish use the indefinite form.
                                                              */
                                                             void writeEncoded(ByteCursor2 value) throws EncodingException2 {
        if (value.offset > 0) {
            lengthAdjust = value.offset + buffer.size();
        }

        try {
            buffer.write(value.data);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             void appendBytes(ByteCursor2 value) throws EncodingException2 { writeEncoded(value); }

                                                             void writeRawBytes(byte[] bytes) throws EncodingException2 {
        try {
            buffer.write(bytes);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             void writeOctetString(byte[] value) throws EncodingException2 {
        writeBytesWithTag(value, 4);
    }

                                                             void writeInteger(int value) throws EncodingException2 {
        writeIntegerTagged(value, 2);
    }

                                                             /**
                                                              * Writes one content byte, 0xFF for true and 0x00
                                                              * for false.
                                                              */
                                                             void writeBooleanTagged(boolean value, int implicitTag) throws EncodingException2 {
        try {
            writeTagAndLength(buffer, implicitTag, 1);
            buffer.write(value ? 0xff : 0x00);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             void writeBoolean(boolean value) throws EncodingException2 {
        writeBooleanTagged(value, 1);
    }

                                                             void writeEnumerated(int value) throws EncodingException2 {
        writeEnumeratedTagged(value, 10);
    }

                                                             void writeBytesTagged(byte[] value, int implicitTag) throws EncodingException2 {
        writeBytesWithTag(value, implicitTag);
    }

                                                             void writeOidTagged(String value, int implicitTag) throws EncodingException2 {
        encodeOid(parseOid(value), implicitTag);
    }

                                                             void writeOid(String value) throws EncodingException2 {
        encodeOid(parseOid(value), 6);
    }

                                                             /**
                                                              * Universal SEQUENCE tag with the constructed bit;
                                                              * finish and writeSubtree wrap the buffer in it.
                                                              */
                                                             void setSequenceTag() throws EncodingException2 {
        tagNumber = 48;
    }

                                                             /**
                                                              * Universal SET tag with the constructed bit.
                                                              */
                                                             void setSetTag() throws EncodingException2 {
        tagNumber = 49;
    }

                                                             /**
                                                              * Writes the shortest two's-complement form: leading
                                                              * bytes are dropped while the top 9 bits are all
                                                              * zero or all one, keeping at least one byte.
                                                              * Example: 127 ends with one byte 7F, 128 keeps two
                                                              * bytes 00 80, and -1 becomes FF.
                                                              */
                                                             void writeIntegerTagged(int value, int implicitTag) throws EncodingException2 {
        int shifter = 0xff800000;
        int numBytes = 4;

        while ((value & shifter) == 0 || (value & shifter) == shifter) {
            if (numBytes <= 1) {
                break;
            }

            numBytes--;
            value = value << 8;
        }

        try {
            writeTagAndLength(buffer, implicitTag, numBytes);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }

        // Emits the kept bytes from the top of the shifted value.
        shifter = 0xff000000;

        while (numBytes > 0) {
            buffer.write((byte)((value & shifter) >>> 24));
            value = value << 8;
            numBytes--;
        }
    }

                                                             /**
                                                              * Writes the value as unsigned: a value with the top
                                                              * bit set gets a leading 0x00 and five bytes, and
                                                              * leading bytes are dropped while the top 9 bits are
                                                              * zero. Example: 128 is written as 00 80 and
                                                              * 0x80000000 as 00 80 00 00 00.
                                                              */
                                                             void writeEnumeratedTagged(int value, int implicitTag) throws EncodingException2 {
        int shifter = 0xff800000;
        int numBytes = 4;
        boolean signExtend = false;

        if (((value & 0xff000000) >>> 24 & 0x80) != 0) {
            numBytes++;
            signExtend = true;
        }

        while ((value & shifter) == 0) {
            if (numBytes <= 1) {
                break;
            }

            numBytes--;
            value = value << 8;
        }

        try {
            writeTagAndLength(buffer, implicitTag, numBytes);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }

        // The pad byte is counted in numBytes, so it is taken off before the value bytes are
        // written.
        if (signExtend) {
            buffer.write(0x00);
            numBytes--;
        }

        shifter = 0xff000000;

        while (numBytes > 0) {
            buffer.write((byte)((value & shifter) >>> 24));
            value = value << 8;
            numBytes--;
        }
    }

                                                             /**
                                                              * Null content is rejected with code 445 before
                                                              * anything is written, leaving the buffer unchanged.
                                                              */
                                                             void writeBytesWithTag(byte[] bs, int tag) throws EncodingException2 {
        if (bs == null) {
            throw new EncodingException2(445, "Error encoding.");
        }

        try {
            writeTagAndLength(buffer, tag, bs.length);
            buffer.write(bs);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             void writeBitString(byte[] value) throws EncodingException2 {
        writeBitStringTagged(value, 2);
    }

                                                             void writeBitStringTagged(byte[] value, int implicityTag) throws EncodingException2 {
        if (value == null) {
            throw new EncodingException2(445, "Error encoding.");
        }

        // A leading 0x00 is added when the first byte has its top bit set.
        boolean addSign = value.length > 0 &&
                (value[0] & 0xff) >= 0x80;

        try {
            // The written length includes the pad byte when one is added.
            writeTagAndLength(buffer, implicityTag, value.length + (addSign ? 1 : 0));
            if (addSign) {
                buffer.write(0x00);
            }
            buffer.write(value);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             /**
                                                              * Requires the first byte to be an unused-bit count
                                                              * of at most 7, then writes the bytes as given.
                                                              */
                                                             void writeBitStringChecked(byte[] value, int implicitTag) throws EncodingException2 {
        if (value == null || (value.length == 0 || value[0] > 7)) {
            throw new EncodingException2(445, "Error encoding.");
        }

        writeBytesWithTag(value, implicitTag);
    }

                                                             /**
                                                              * Writes a header with zero length, e.g. tag 5 gives
                                                              * 05 00.
                                                              */
                                                             void writeEmpty(int tag) throws EncodingException2 {
        try {
            writeTagAndLength(buffer, tag, 0);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

    /**
     * Encodes arcs as OID content: the first two arcs share one byte as 40 * first + second, fewer
     * than two arcs give a single 0 byte, and later arcs below 127 take one byte. Larger arcs are
     * split into 7-bit groups from the highest set group down, each but the last marked with 0x80.
     * Example: 840 is groups 6 and 72, written as 86 48.
     */
    private void encodeOid(int[] oids, int implicitTag) throws EncodingException2 {
        int oidsLength = oids.length;
        int i = 0;
        int value;
        int valueMask;
        int sh;
        int bits;
        int bitOffset;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (oidsLength < 2) {
            out.write(0);
            i++;
        } else {
            out.write(40 * oids[0] + oids[1]);
            i = i + 2;
        }

        while (i < oidsLength) {
            value = oids[i++];

            if (0 <= value && value < 127) {
                out.write(value);
            } else {
                valueMask = 127;
                sh = 0;

                // find the highest 7-bit group that has bits set
                for (bits = 127, bitOffset = 0; bits != 0; bitOffset += 7) {
                    if ((value & bits) != 0) {
                        valueMask = bits;
                        sh = bitOffset;
                    }

                    bits <<= 7;
                }

                // Emits each group above the lowest with the continuation bit; the lowest is
                // written plain after the loop.
                while (valueMask != 127) {
                    if (valueMask == 31457280) {
                        valueMask = 266338304;
                    }

                    out.write((value & valueMask) >>> sh | 0x80);
                    valueMask >>>= 7;
                    sh -= 7;
                }

                out.write(value & valueMask);
            }
        }

        byte[] bytes = out.toByteArray();

        try {
            writeTagAndLength(buffer, implicitTag, bytes.length);
            buffer.write(bytes);
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

                                                             void writeSubtree(ByteCursor2 encoded) throws EncodingException2 { writeEncoded(encoded); }

                                                             /**
                                                              * Appends another writer's buffer, wrapped in its
                                                              * tagNumber with a definite length when that tag is
                                                              * nonzero; that writer's lengthAdjust and
                                                              * compactLength are not consulted.
                                                              */
                                                             void writeSubtree(DerWriter3 encodedSubtree) throws EncodingException2 {
        try {
            if (encodedSubtree.tagNumber != 0) {
                writeTagAndLength(buffer, encodedSubtree.tagNumber, encodedSubtree.buffer.size());
            }
            buffer.write(encodedSubtree.buffer.toByteArray());
        } catch (IOException ioe) {
            throw new EncodingException2(ioe);
        }
    }

    private static void writeTagAndLength(OutputStream out, int tag, int length) throws IOException {
        out.write(tag);
        writeLength(out, length);
    }

    private static void writeIndefiniteTag(OutputStream out, int tag) throws IOException {
        out.write(tag);
        out.write((byte)0x80); // indefinite length
    }


    /**
     * Definite length: below 128 one byte, otherwise 0x80 plus the count of significant bytes,
     * then those bytes high first. Example: 300 gives 82 01 2C.
     */
    private static void writeLength(OutputStream out, int length) throws IOException {
        if (length < 128) {
            out.write(length);
        } else {
            int size = 0;
            for (int i = 0; i < 4; i++) {
                if (length >>> (8 * i) != 0) {
                    size = i + 1;
                }
            }
            out.write((byte) (size | 0x80));
            for (int i = size; i > 0; i--) {
                out.write((length >>> (8 * i - 8)) & 0xff);
            }
        }
    }

                                                             void setCompactLength(boolean flag) {
        compactLength = flag;
    }

                                                             byte[] toBytes() {
        return finish().data;
    }

    /**
     * With a tagNumber, wraps the buffer in a definite-length header, or in an indefinite header
     * plus two zero end bytes when lengthAdjust is set or compactLength is off; offset then is
     * lengthAdjust + 2 for the two header bytes. Without a tagNumber the buffer is returned as is
     * and lengthAdjust is passed on as offset.
     */
    ByteCursor2 finish() throws EncodingException2 {
        ByteCursor2 result = new ByteCursor2();

        if (tagNumber != 0) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            try {
                if (lengthAdjust > 0 || !compactLength) {
                    writeIndefiniteTag(stream, tagNumber);
                    result.offset = lengthAdjust + 2;
                } else {
                    writeTagAndLength(stream, tagNumber, buffer.size());
                }

                stream.write(buffer.toByteArray());

                // offset is at least 2 in the indefinite branch, so the end marker is added
                // exactly there.
                if (result.offset != 0) {
                    stream.write(new byte[2]);
                }

                result.data = stream.toByteArray();
            } catch (IOException ioe) {
                throw new EncodingException2(ioe);
            }
        } else {
            result.data = buffer.toByteArray();
            result.offset = lengthAdjust;
        }

        return result;
    }

                                                             /**
                                                              * Returns the index of the end-of-contents pair
                                                              * closing the indefinite element whose content
                                                              * starts at start. Definite elements are skipped by
                                                              * length, each nested indefinite header raises depth
                                                              * and each inner end marker lowers it; running out
                                                              * of bytes raises 447.
                                                              */
                                                             private static int findEndOfContents(byte[] data, int start) throws EncodingException2 {
        // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
        DerWriter3 walker = new DerWriter3(data);
        walker.pos = start;
        int depth = 0;
        while (true) {
            int at = walker.pos;
            walker.readHeader();
            if (walker.endOfContents) {
                if (depth == 0) {
                    return at;
                }
                --depth;
            } else if (walker.indefinite) {
                ++depth;
            } else {
                walker.pos += walker.length;
            }
        }
    }

                                                             /**
                                                              * Checks structure breadth-first: each queued array
                                                              * must start with a complete element; constructed
                                                              * content (tag bit 0x20) and any bytes after the
                                                              * element are queued and checked the same way, while
                                                              * primitive content is not examined. Example: 30 03
                                                              * 02 01 05 queues 02 01 05, which parses with
                                                              * nothing after it, giving true. Any exception,
                                                              * including on empty input, gives false.
                                                              */
                                                             public static boolean isWellFormed(byte[] PKIData) {
        Vector PKIDataQueue = new Vector();
        PKIDataQueue.add(PKIData);

        while (PKIDataQueue.size() > 0) {
            byte[] currData = (byte[])PKIDataQueue.get(0);
            PKIDataQueue.removeElementAt(0);

            try {
                DerWriter3 elem = new DerWriter3(currData);

                elem.readHeader();

                int elemLength = elem.length;
                byte[] contentValue = null;
                byte[] appendix = null;
                boolean eoc = false;

                // For an indefinite element, content runs up to the matching end marker and the
                // appendix starts after its two bytes.
                if (elem.indefinite) {
                    int i = findEndOfContents(elem.data, elem.pos);
                    while (i < elem.limit - 1) {
                        byte b1 = elem.data[i];
                        byte b2 = elem.data[i + 1];
                        eoc = (b1 & 0xDF) == 0 && (b2 & 0xDF) == 0;

                        if (eoc) {
                            if ((elem.tag & 0x20) == 0x20 && i > elem.pos) {
                                contentValue = ByteArrayUtil.copyRange(elem.data, elem.pos, i - elem.pos);
                            }

                            if (i + 2 < elem.limit) {
                                appendix = ByteArrayUtil.copyRange(elem.data, i + 2, elem.limit - i - 2);
                            }
                            break;
                        }
                        ++i;
                    }

                    if (!eoc) {
                        return false;
                    }
                } else {
                    // A definite length running past the array makes the data malformed.
                    if (elem.pos + elemLength > elem.limit) {
                        return false;
                    }
                    if ((elem.tag & 0x20) == 0x20 && elemLength > 0) {
                        contentValue = ByteArrayUtil.copyRange(elem.data, elem.pos, elemLength);
                    }

                    if (elem.pos + elemLength < elem.limit) {
                        appendix =
                                ByteArrayUtil.copyRange(elem.data, elem.pos + elemLength, elem.limit - elem.pos - elemLength);

                    }
                }

                if (contentValue != null) {
                    PKIDataQueue.add(contentValue);
                }

                if (appendix != null) {
                    PKIDataQueue.add(appendix);
                }
            } catch (Exception parseError) {
                return false;
            }
        }

        return true;
    }
}
