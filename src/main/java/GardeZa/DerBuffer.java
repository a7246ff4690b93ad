package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * DerBuffer provides support for deserializing an array of bytes and reading
 * the values out as integers, strings, etc. in a forward sequential
 * iteration. It also encodes values into an internal output buffer.
 */
public class DerBuffer {
    /**
     * The backing byte array holding our data for deserialization.
     */
    protected byte[] data = ProviderBase.EMPTY_BYTES;

    /**
     * The current position in the data at which the next deserialization
     * operation will take place.
     */
    protected int pos = 0;

    /**
     * Sequential operation support.  To prevent rescanning data when elements
     * are accessed sequentually or in multiple passes, we track the
     * positionIndex. If code that sequentially accesses elements, we save that
     * index.  If it attempts to access earlier indexes, seeking is still
     * available starting from the beginning of the data stream.
     */
    private int markPos = 0;

    /**
     * Sequential operation support.  See markpos for details.
     */
    private int markIndex = 0;

    /**
     * Size of the stream.
     */
    protected int limit = 0;

    /**
     * The current ASN tag in the value we're deserializing.
     */
    protected int tag = 0;

    /**
     * The length of that ASN value.  If the length is indefinite, then this
     * value will have to be calculated on demand.
     */
    protected int length = 0;

    /**
     * A flag indicating whether or not the length is indefinite.
     */
    protected boolean indefinite = false;

    /**
     * A flag indicating whether or not the current value is constructed or not.
     */
    protected boolean constructed = false;

    /**
     * A flag indicating whether or not we're positioned at an end of content
     * marker for a sequence.
     */
    protected boolean endOfContents = false;

    /**
     * Holds tag value for the stream if this DerBuffer has been encoded.
     */
    private int encodeTag = 0;

    /**
     * ByteArrayOutputStream for encoded data.
     */
    private ByteArrayOutputStream encodeBuffer = null;

    /**
     * The parent when called createChild().
     */
    protected DerBuffer parent = null;

    /**
     * Set to false when indefinite length will be used.
     */
    boolean useDefiniteLength = true;

    /**
     * Offset into encodeBuffer of where the contents of this stream is located
     * for indefinite length streams. Set to zero for definite length streams
     * (as well as non-constructed contents).
     */
    int encodeOffset = 0;

    /**
     * Create an deserializing with the given array as initial contents.
     *
     * @param data the contents of this deserializing.
     */
    DerBuffer(byte[] data, int encodeTag, DerBuffer parent) {
        // The child inherits the parent's indefinite flag as its constructed flag, so
        // readEndOfContents later skips the two zero bytes only when the parent value had
        // indefinite length.
        this.data = data;
        this.encodeTag = encodeTag;
        this.constructed = parent.indefinite;
        this.limit = data.length;
        this.parent = parent;
    }

    /**
     * Create an deserializing with the given array as initial contents.
     *
     * @param data the contents of this deserializing.
     */
    DerBuffer(byte[] data, int encodeTag) {
        this.data = data;
        this.encodeTag = encodeTag;
        this.limit = data.length;
    }

    /**
     * Create an deserializing with the given array as initial contents.
     *
     * @param data the contents of this deserializing.
     */
    DerBuffer(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /**
     * Returns the encode tag for the stream. This was set when
     * the stream was created.
     *
     * @return The encode tag of the stream.
     */
    int getEncodeTag() {
        return this.encodeTag;
    }

    /**
     * Returns the current DER tag that was read in readHeader().
     *
     * @return integer containing ASN tag.
     */
    int getTag() {
        return tag;
    }

    /**
     * Append bytes passed to existing data.
     *
     * @param newData
     *            Data to be added to existing data.
     */
    void appendData(byte[] newData) {
        // A null argument is treated as an empty append, so the buffer is reallocated but the
        // contents are unchanged.
        if (newData == null) {
            newData = new byte[0];
        }

        byte[] oldData = data;  // We will copy this into our new data array.

        // limit is grown before allocating, so this assumes limit equalled data.length beforehand;
        // a shrunken limit would drop the tail of the old data.
        this.limit += newData.length;              // add to over all length array we will allocate.
        data = new byte[this.limit];               // allocate space for new bigger data;
        System.arraycopy(oldData, 0, data, 0, oldData.length); // copy old data to start of new data array.
        // append new data to the end of new data array.
        System.arraycopy(newData, 0, data, oldData.length, newData.length);
    }

    boolean isAtEnd() throws ProtocolException {
        return !this.hasMore();
    }

    /**
     * Examine this value and any additional substreams to see if there is an
     * end of contents value.
     *
     * @return true if we have more values to read, false otherwise.
     *
     * @throws ProtocolException if the next value is corrupt or otherwise truncated.
     */
    protected boolean hasMore() throws ProtocolException {
        // hasMore is a pure lookahead: pos, length and tag are restored afterwards so the caller's
        // next read starts at the same header.
        int savePos = pos;
        int saveLength = length;
        int saveTag = tag;
        boolean result = false;

        try {
            if (pos < limit) {
                readHeader();
                if (endOfContents) {
                    result = false;
                } else {
                    // A primitive value counts as present only if its whole content fits in data;
                    // for example pos 10, length 5 needs data.length of at least 15.
                    result = (constructed)
                             ? true : (pos + length - 1) < data.length;
                }
            } else {
                result = false;
            }
        } catch(ProtocolException ex) {
            // Code 447 means the header itself ran past the limit, which is reported as no more
            // values rather than as corruption.
            if (ex.getCode() == 447) {
                result = false;
            } else {
                throw ex;
            }
        }

        // indefinite, constructed and endOfContents are not restored here, so they still reflect
        // the peeked header.
        pos = savePos;
        length = saveLength;
        tag = saveTag;

        return result;
    }

    void discardConsumed() {
        // Drops everything before pos and rebases to zero; markPos and markIndex are left
        // untouched and refer to the old offsets.
        limit-=pos;
        byte[] newData = new byte[limit];
        System.arraycopy(data,pos,newData,0,limit);
        data = newData;
        pos = 0;
    }

    void truncateToValue() throws ProtocolException {
        readHeader();
        // The check is against data.length, not limit.
        if ((pos+length)>data.length) {
            throw new ProtocolException(447,"No more data.");
        }

        byte[] newData = new byte[length];
        System.arraycopy(data,pos,newData,0,length);
        data = newData;
        limit = length;
        // The sequential seek mark must be reset because the old offsets no longer exist in the
        // new array.
        markPos = markIndex = pos = 0;
    }

    /**
     * Converts the raw integer array form of an OID returned by readOid() to
     * the dotted decimal string form.
     *
     * @param value raw integer array form of an oid.
     */
    static String oidToString(final int[] value) {
        StringBuffer oidDecimalForm = new StringBuffer();
        int len = value.length;

        for (int ii = 0; ii < len; ii++) {
            // Masking to a long prints each subidentifier as unsigned, so a negative int such as
            // -1 prints as 4294967295.
            oidDecimalForm.append(value[ii] & 0xFFFFFFFFL);
            if (ii < len - 1) {
                oidDecimalForm.append('.');
            }
        }

        return oidDecimalForm.toString();
    }

    /**
     * @return A DerBuffer containing the data contained in the current tag/
     *         length/value, or null if NO data exists.
     * @throws ProtocolException
     */
    DerBuffer readValueIfPresent() throws ProtocolException {
        // The child is tagged with the tag read by readValueBytes, since readHeader overwrites
        // this.tag during the read.
        return hasMore() ? new DerBuffer(readValueBytes(), this.tag) : null;
    }

    /**
     * @return A DerBuffer containing the data contained in the current tag/
     *         length/value.
     * @throws ProtocolException
     */
    DerBuffer readChild() throws ProtocolException {
        return new DerBuffer(readValueBytes(), this.tag);
    }

    /**
     * @param index
     *            The index to be read from the stream.
     * @return A Buffer containing the data contained in the tag/length/value
     *         that located at the specified index.
     * @throws ProtocolException
     */
    DerBuffer readContentAt(final int index) throws ProtocolException {
        return new DerBuffer(readBytesAt(index), this.tag);
    }

    /**
     * @param index
     *            The index to be read from the stream.
     * @param absentErrorCode
     *            Error code that is treated as the Buffer being absent.
     * @return A Buffer containing the data contained in the tag/length/value
     *         that located at the specified index, or a null if Buffer does not exist
     *         at that index.
     */
    DerBuffer readOptionalAt(final int index, final int absentErrorCode) {
        DerBuffer result = null;

        try {
            byte[] os = readBytesOptionalAt(index, absentErrorCode);

            if (os != null) {
                result = new DerBuffer(os, this.tag);
            }
        } catch (ProtocolException ex) {
            // Only the chosen absent code is swallowed; any other decoding error still propagates.
            if (ex.getCode() != absentErrorCode) {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Returns an integer from the current position in the stream expecting a
     * valid tag/length/value that has a 1-4 byte representation of an integer.
     *
     * @return integer contents.
     * @param index
     *            the index of the element
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    int readIntAt(final int index) throws ProtocolException {
        seekElement(index);
        return readInteger();
    }

    /**
     * Returns an integer from the current position in the stream expecting a
     * valid tag/length/value that has a 1-4 byte representation of an integer.
     *
     * @return integer contents.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */

    int readInteger() throws ProtocolException {
        int result = 0;

        /*
         * length can be any byte length as long as leading bytes are zeros.
         */
        this.readHeader();

        // Values longer than 4 bytes are accepted only if every extra leading byte is zero, for
        // example 00 00 00 00 01 decodes as 1.
        int bytesToSkip = this.length - 4;
        if (bytesToSkip > 0) {
            for (int ii = 0; ii < bytesToSkip; ii++) {
                if (this.readByte() != 0) {
                    throw new ProtocolException(446,"Error decoding.");
                }
            }
        }


        // The sign of the first content byte seeds the result, so a single byte 0xFF decodes as -1
        // and 0x7F as 127.
        result = (this.peekByte() & 0x80) != 0 ? 0xFFFFFFFF : 0x00000000;
        for (int ii = 0; ii < Math.min(this.length, 4); ii++) {
            result = (result << 8) | this.readByte();
        }

        return result;
    }

    /**
     * Returns the tag/length/value at the specified index in the stream that
     * has an octet string value.
     *
     * @param index
     *            the index of the element
     * @return bytes from the current position in the stream expecting a valid
     *         tag/length/value of any length.
     *
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    byte[] readBytesAt(final int index) throws ProtocolException {
        seekElement(index);
        return readValueBytes();
    }

    /**
     * Returns the tag/length/value at the specified index in the stream that
     * has an octet string value.
     *
     * @param index
     *            the index of the element
     * @param absentErrorCode
     *            Error code that is treated as the tag/length/value being absent.
     * @return Octet string encoded as an array of bytes, or null if no exists
     *         at index.
     */
    byte[] readBytesOptionalAt(final int index, final int absentErrorCode) {
        byte[] result = null;

        try {
            this.seekElement(index);

            // Seeking exactly to the end of the data means the element is absent, not an error.
            if (this.pos >= this.limit) {
                return null;
            }

            result = readValueBytes();
        } catch (ProtocolException ex) {
            if (ex.getCode() == absentErrorCode) {
                result = null;
            } else {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Returns the tag/length/value at the specified index in the stream that
     * has an OBJECT-ID value.
     *
     * @param index
     *            the index of the element
     * @return OID in raw integer array form.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    int[] readOidAt(final int index) throws ProtocolException {
        seekElement(index);
        return readOid();
    }

    /**
     * Creates a child based on the the current stream. Note that the pos member
     * of both objects will have to be kept in sync. It's easy enough to just
     * allow children to sync with their parent on each operation since the
     * parent will be bumped the most and the child's second most. Children
     * should always sync before they're accessed.
     *
     * @return A new child stream.
     * @throws ProtocolException
     */
    protected DerBuffer createChild() throws ProtocolException {
        DerBuffer child;

        // Reading the header here leaves pos at the start of the contents, which is where the
        // child begins.
        this.readHeader();
        child = new DerBuffer(this.data,this.tag,this);

        // set the position in the new stream to where we are the parent.
        child.pos = this.pos;

        // a definite length value bounds the child
        if (!this.indefinite)
            child.limit = this.pos + this.length;

        return child;
    }

    /**
     * Reads an end of contents marker from the current tag/length pair.
     *
     * @throws ProtocolException
     */
    protected void readEndOfContents() throws ProtocolException {
        // The end of contents must be the next header; anything else is a decoding error.
        if (!this.isAtEnd())
            throw new ProtocolException(446,"Error decoding.");

        /*
         * if we are constructed, skip the two 0 bytes of the eoc marker.
         */
        if (this.constructed)
            this.pos += 2;

        // Update parent pos
        if (parent != null)
            this.parent.pos = this.pos;
    }

    /**
     * Returns the bytes that should be contained within the current
     * tag/length/value. If the header is indefinite length, the contents will
     * be decoded until the end of content marker is found, and everything up
     * to then is returned.
     *
     * @return bytes from the current position in the stream expecting a valid
     *         tag/length/value of any length.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    byte[] readValueBytes() throws ProtocolException {
        byte[] result = null;

        this.readHeader();
        if (!indefinite) {
            if ((pos+length)>data.length) {
                throw new ProtocolException(447,"No more data.");
            }

            result = new byte[length];
            System.arraycopy(this.data,this.pos,result,0,length);
            this.pos+=length;
        } else if ((tag | 0x20) != 0) {
            /*
             * rewind to allow the child to parse the information correctly.
             */
            this.pos -= 2;

            DerBuffer child = createChild();
            XmlWriter xb = new XmlWriter();

            // The contents of each nested value are concatenated without their headers,
            // reassembling a constructed string into one array.
            while (!child.isAtEnd()) {
                xb.write(child.readValueBytes());
            }

            child.readEndOfContents();
            result = xb.toByteArray();
        } else {
            throw new ProtocolException(446,"Error decoding.");
        }

        return result;
    }


    byte[] readBitString() throws ProtocolException {
        byte[] bits = this.readValueBytes();

        // The first byte is the count of unused bits in the last byte and must be 0 to 7.
        if (this.length == 0 || bits[0] > 7)
            throw new ProtocolException(446,"Error decoding.");

        return bits;
    }

    /**
     * Int array elements at the specified index, converted to dotted decimal form.
     *
     * @return OID of the current tag/length/value in dotted decimal form.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    String readOidString() throws ProtocolException {
        return oidToString(readOid());
    }

    /**
     * Returns the bytes that should be contained within the current
     * tag/length/value as an integer array representing a OBJECT-ID.
     *
     * @return OID in raw integer array form.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    int[] readOid() throws ProtocolException {
        // Slot 0 is reserved for the split of the first subidentifier, so decoding starts at c = 1
        // and at most 254 subidentifiers fit.
        int[] values = new int[255];
        int c = 1;
        int length = 0;
        int sid = 0;

        readHeader();
        // An empty encoding yields the single arc 0 instead of failing.
        if (this.length == 0) {
            return new int[] {
                0};
        }

        // this.length is the length in bytes of the encoded
        // representation of the OID.
        // iterate through the bytes and convert the subidentifiers
        // into their corrosponding values.

        length = this.length;
        while (length > 0) {
            sid = 0;
            int b = 0;

            do {
                b = this.readByte();
                // Rejects a subidentifier before the next 7-bit shift would overflow 32 bits.
                if ((sid & 0xfe000000) != 0)
                    throw new ProtocolException(446,"Error decoding: subidentifier too long.");

                sid = (sid << 7) + (b & 0x7f);
                length--;
            } while ((b & 0x80) != 0);

            if (c == 255)
                throw new ProtocolException(446,"Error decoding: MaxObjID value (255) has been reached.");

            values[c++] = sid;
        }

        int[] result = new int[c];
        System.arraycopy(values, 0, result, 0, c);

        /*
         * calculate first two identifiers using the values.
         */
        int first = result[1];
        // The first encoded subidentifier packs the first two arcs as X*40+Y; for example 43
        // becomes 1.3. Values of 80 and above all have the first arc 2, so 120 becomes 2.40.
        result[0] = (first >= 0 && first < 80) ? first / 40 : 2;
        result[1] = (first >= 0 && first < 80) ? first % 40 : first - 80;

        return result;
    }

    /**
     * Returns the tag/length/value at the specified index in the stream that
     * has an OBJECT-ID value.
     *
     * @param index
     *            the index of the element
     * @return OID in dotted decimal form.
     * @throws ProtocolException
     *             if tag/length/value is ill-formed.
     */
    String readOidStringAt(final int index) throws ProtocolException {
        return oidToString(readOidAt(index));
    }

    /**
     * Reads a null value from the stream.
     *
     * @throws ProtocolException
     *             if the element is ill-formed
     */
    void readNull() throws ProtocolException {
        readHeader();
        if (this.length != 0)
            throw new ProtocolException(446,"Error decoding: malformed NULL.");
    }

    /**
     * Reads and stores the type and length of the next value in the stream.
     *
     * @throws ProtocolException
     *             if the tag/length is malformed.
     */
    void readHeader() throws ProtocolException {
        this.tag = this.readByte();

        // High-tag-number form (low five bits all set) is not supported and is rejected.
        if ((this.tag & 0x1F) == 0x1F)
            throw new ProtocolException(305,"Unsupported version.");

        this.readLength();
    }

    /**
     * Reads and stores the length of the next value in the stream.
     *
     * @throws ProtocolException
     *             if the length is malformed.
     */
    void readLength() throws ProtocolException {
        int length = this.readByte();

        /*
         * indefinite forms will have length as 0, but there is a special tag
         * header that has both the tag and length fields set to zeroes which
         * indicates an end of content.
         */
        this.endOfContents = ((this.tag & 0xDF) == 0) && ((length & 0xDF) == 0);

        if (!this.endOfContents) {
            if ((length & 0x80) > 0) {
                // In the long form the low 7 bits give the number of length bytes that follow;
                // 0x80 alone means indefinite length.
                int lengthSize = (byte)(length & 0x7F);
                this.indefinite = (lengthSize == 0);

                if (!this.indefinite) {
                    // More than 4 length bytes cannot fit in an int.
                    if (lengthSize > 4)
                        throw new ProtocolException(446,"Error decoding.");

                    this.length = 0;
                    for (int ii = 0; ii < lengthSize; ii++) {
                        this.length <<= 8;
                        this.length |= this.readByte();
                    }

                    // A 4-byte length with the top bit set wraps to a negative int and is
                    // rejected.
                    if (this.length < 0)
                        throw new ProtocolException(446,"Error decoding.");
                }
            } else {
                this.indefinite = false;
                this.length = length;
            }
        }
    }

    /**
     * Returns the next byte to be read from the stream, without incrementing
     * the stream postion.
     *
     * @return the next byte to be read from the stream.
     * @throws ProtocolException
     *             if no more data exists in the stream.
     */
    protected int peekByte() throws ProtocolException {
        if ((this.pos) < this.limit)
            return 255 & this.data[this.pos];

        throw new ProtocolException(447,"No more data.");
    }

    /*
     * Returns the offset into the deserializing for the next deserializing
     * operation.
     */
    int getPosition() {
        return this.pos;
    }

    /**
     * Returns the next byte to be read from the stream.
     *
     * @return the next byte to be read from the stream.
     * @throws ProtocolException
     *             if no more data exists in the stream.
     */
    int readByte() throws ProtocolException {
        if (this.pos < this.limit)
            return 255 & this.data[this.pos++];

        throw new ProtocolException(447,"No more data.");
    }

    /**
     * Positions the stream at the DER element at the specified index, which
     * the read() methods assume is already set.
     *
     * @param index
     *            the index of the element
     * @throws ProtocolException
     */
    void seekElement(int index) throws ProtocolException {
        // Seeking backwards restarts from the beginning; seeking forwards continues from the last
        // mark, so ascending index access costs one pass.
        if (index < this.markIndex) {
            this.markPos = this.markIndex = 0;
        }

        this.pos = this.markPos;

        for (; this.markIndex < index; this.markIndex++) {
            // Each element is skipped by its definite length only; an indefinite-length element is
            // not stepped over here.
            this.readHeader(); // to set length properly.
            this.pos += this.length;
        }

        this.markPos = this.pos;
    }

    /**
     * Constructor for a stream used for encoding.
     */
    DerBuffer() {
        encodeBuffer = new ByteArrayOutputStream();
    }

    /**
     * Converts the OID in dotted decimal form to the raw integer array form
     * that can be written by writeOidWithTag().
     *
     * @param value
     *            OID in dotted decimal format.
     */
    static int[] parseOid(String value) {
        int[] oid = new int[255];
        int c = 0;

        // Any non-digit acts as a separator, so "1.2.840" and "1 2 840" parse the same, and empty
        // runs between separators are ignored.
        for (int ii = 0, ll = value.length(); ii < ll;) {
            int start = ii, end = 0;

            for (; ii < ll && !Character.isDigit(value.charAt(ii)); ii++) {
                // skip non-digits.
            }
            start = end = ii;

            for (; ii < ll && Character.isDigit(value.charAt(ii)); ii++) {
                // find the beginning and end of the decimal digits.
            }
            end = ii;

            //
            // remember the value between the dots
            if (start != end) {
                // Parsed as a long and truncated, so values up to 4294967295 keep their low 32
                // bits and are written as unsigned arcs.
                oid[c++] = (int)Long.parseLong(value.substring(start, end));
            }
        }

        int[] result = new int[c];
        System.arraycopy(oid, 0, result, 0, c);
        return result;
    }

    /**
     * Reset tag for stream.
     *
     * @param tag Tag for stream.
     */
    void setEncodeTag(int tag) {
        encodeTag = tag;
    }

    /**
     * Appends already encoded data to the stream.
     *
     * @param buff
     *            data in serialized form.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void appendEncoded(ByteBuffer2 buff) throws ProtocolException {
        // increment indefinite length offset if there data...
        if (buff.offset > 0)
        {encodeOffset = buff.offset + encodeBuffer.size();}

        try {
            encodeBuffer.write(buff.bytes);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    void appendData(ByteBuffer2 buff) throws ProtocolException { appendEncoded(buff); }

    /**
     * Writes data to stream assuming it's already encoded and appends it raw
     * onto current contents of the buffer.
     *
     * @param encodedBytes
     *            data in serialized form.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBytes(byte[] encodedBytes) throws ProtocolException {
        try {
            encodeBuffer.write(encodedBytes);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Writes an OCTET STRING value to the stream.
     *
     * @param value
     *            Octet String value.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeOctetString(byte[] value) throws ProtocolException {
        writeBytesWithTagValue(value, 0x04);
    }

    /**
     * Writes an INTEGER value to the stream.
     *
     * @param value
     *            integer to be written to stream.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeInteger(int value) throws ProtocolException {
        writeIntegerWithTag(value, 0x02);
    }

    /**
     * Writes a boolean value to the stream with the given tag.
     *
     * @param value
     *            boolean to be written to stream.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBooleanWithTag(boolean value, int encTag) throws ProtocolException {
        try {
            writeTagAndLength(encodeBuffer, encTag, 1);
            encodeBuffer.write((value) ? 0xFF : 0x00);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    void writeBoolean(boolean value) throws ProtocolException {
        writeBooleanWithTag(value, 0x01);
    }

    void writeEnumerated(int value) throws ProtocolException {
        writeEnumeratedWithTag(value, 0x0a);
    }

    void writeBytesWithTag(byte[] value, int appTag) throws ProtocolException {
        writeBytesWithTagValue(value, appTag);
    }

    void writeOidStringWithTag(String value, int encTag) throws ProtocolException {
        writeOidWithTag(parseOid(value), encTag);
    }

    void writeOidString(String value) throws ProtocolException {
        writeOidWithTag(parseOid(value), 0x06);
    }

    void setSequenceTag() throws ProtocolException {
        encodeTag = 0x30;
    }

    void setSetTag() throws ProtocolException {
        encodeTag = 0x31;
    }

    void writeIntegerWithTag(int value, int encTag) throws ProtocolException {
        // The cutoff covers the top 9 bits: a leading byte can be dropped only if it and the next
        // byte's sign bit all match; for example 127 encodes as 1 byte, 128 as 2 (00 80).
        int cutoff = -8388608;
        int length = 4;

        // drop redundant sign bytes, shifting the bytes to write to the top
        while (((value & cutoff) == 0 || (value & cutoff) == (cutoff)) && length > 1) {
            length--;
            value <<= 8;
        }

        // write tag and length now that we know length.
        try {writeTagAndLength(encodeBuffer, encTag, length);} catch (IOException ex) {throw new ProtocolException(ex);}

        cutoff = 0xff000000;
        for (; length > 0;) {
            // Bytes are emitted from the top of the shifted value, which is why the loop above
            // shifts left while trimming.
            encodeBuffer.write((byte)((value & cutoff) >>> 24));
            value <<= 8;
            length--;
        }
    }

    void writeEnumeratedWithTag(int value, int encTag) throws ProtocolException {
        int length = 4;
        // A value whose top bit is set gets an extra leading 0x00 so it is read back as positive;
        // for example 0x80000000 writes 5 content bytes.
        boolean unsigned = (((value & 0xff000000) >>> 24) & 0x80) != 0;

        // if value is unsigned, make sure we keep sign...
        if (unsigned) {
            length++;
        }

        int cutoff = -8388608;
        // drop leading zero bytes, shifting the bytes to write to the top
        while ((value & cutoff) == 0 && length > 1) {
            length--;
            value <<= 8;
        }

        // write tag and length now that we know length.
        try {writeTagAndLength(encodeBuffer, encTag, length);} catch (IOException ex) {throw new ProtocolException(ex);}
        if (unsigned) {
            // if we're unsigned, make sure we keep sign...
            encodeBuffer.write(0x00);
            length--;
        }

        cutoff = 0xff000000;
        for (; length > 0;) {
            encodeBuffer.write((byte)((value & cutoff) >>> 24));
            value <<= 8;
            length--;
        }
    }

    /**
     * Writes the tagged bytes value to the stream.
     *
     * @param value
     *            bytes to be written.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBytesWithTagValue(byte[] value, int encTag)
    throws ProtocolException {
        // write the tag and value.
        if (value == null)
            throw new ProtocolException(445,"Error encoding.");

        try {
            writeTagAndLength(encodeBuffer, encTag, value.length);
            encodeBuffer.write(value);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Writes a big integer value to the stream as an INTEGER.
     *
     * @param value
     *            big integer to be written to stream.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBigInteger(byte[] value) throws ProtocolException {
        writeBigIntegerWithTag(value, 0x02);
    }

    /**
     * Writes a big integer value to the stream with the given tag.
     *
     * @param value
     *            big integer to be written to stream.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBigIntegerWithTag(byte[] value, int encTag) throws ProtocolException {
        // write the tag and length.
        if (value == null)
            throw new ProtocolException(445,"Error encoding.");

        // A first byte with the high bit set gets a leading zero byte so the value stays positive.
        boolean signed = (value.length > 0) && ((value[0] & 0x80) != 0);

        try {
            writeTagAndLength(encodeBuffer, encTag, value.length + (signed ? 1 : 0));
            if (signed) {
                encodeBuffer.write(0x00);
            }
            encodeBuffer.write(value);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Writes a bit string to the stream.
     *
     * @param value
     *            bits to be written.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void writeBitStringWithTag(byte[] value, int encTag) throws ProtocolException {
        if (value == null || value.length == 0 || value[0] > ((byte) 0x07)) {
            throw new ProtocolException(445,"Error encoding.");
        }

        writeBytesWithTagValue(value, encTag);
    }

    /*
     * Writes a NULL value to the stream.
     *
     * @param encTag tag value.
     *
     * @exception ProtocolException an error occurs while writing
     */
    void writeNullWithTag(int encTag) throws ProtocolException {
        try {
            writeTagAndLength(encodeBuffer, encTag, 0x00);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Writes an OBJECT-IDENTIFIER value to the stream.
     *
     * @param values
     *            OID to be written.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    private void writeOidWithTag(int[] values, int encTag) throws ProtocolException {
        int length = values.length;

        ByteArrayOutputStream oidBuffer = new ByteArrayOutputStream();

        int val0, val1;
        int ii = 0;
        // With fewer than two arcs, a single zero byte is written and any first arc is skipped.
        if (length < 2) {
            oidBuffer.write(0x00);
            ii = 1;
        } else {
            val0 = values[0];
            val1 = values[1];
            // The first two arcs share one byte as X*40+Y; for example 1.2 writes 42.
            oidBuffer.write(val0 * 40 + val1);
            ii = 2;
        }

        for (; ii < length;) {
            int idx, shift, sid, mask, topmask;

            sid = values[ii++];
            // Only the range 0 to 126 is written as a single byte; 127 takes the multi-byte path.
            if (0 <= sid && sid < 127) {
                oidBuffer.write(sid);
                continue;
            }

            // Go through sid and find highest 7 bit pattern.
            topmask = 0x7f;
            mask = 0x7f;
            shift = 0;
            // Finds the highest nonzero 7-bit group; shift ends as its bit offset, for example 7
            // for 300.
            for (idx = 0; mask != 0; idx += 7) {
                if ((sid & mask) != 0) {
                    topmask = mask;
                    shift = idx;
                }
                mask <<= 7;
            }

            // Write Value.
            for (; topmask != 0x7f;) {
                // The group at bit 21 is widened to include bits 28 and above, so the top byte
                // carries the bits that do not fit in four 7-bit groups.
                if (topmask == 0x1E00000) {
                    topmask = 0xFE00000; // fix masking
                }
                oidBuffer.write(((sid & topmask) >>> shift) | (0x80));
                topmask >>>= 7;
                shift -= 7;
            }

            // last 7 bits without the continuation bit
            oidBuffer.write(sid & topmask);
        }

        byte[] oid = oidBuffer.toByteArray();
        try {
            writeTagAndLength(encodeBuffer, encTag, oid.length);
            encodeBuffer.write(oid);
        } catch (IOException ex) {
            throw new ProtocolException(ex);
        }
    }

    /**
     * Appends an encoded child DerBuffer to the end of current stream. Note that
     * the child stream must be serialized before being passed in.
     *
     * @param child
     *            data in serialized form.
     * @throws ProtocolException
     *             if an error occurs while writing
     */
    void appendChild(DerBuffer child) throws ProtocolException {
            try {
                // A zero encodeTag appends the child's contents without a header, so untagged
                // children merge into this stream.
                if (child.encodeTag != 0) {
                    // write tag and length.
                    writeTagAndLength(encodeBuffer, child.encodeTag, child.encodeBuffer.size());
                }
                // write contents
                encodeBuffer.write(child.encodeBuffer.toByteArray());
            } catch (IOException ex) {
                throw new ProtocolException(ex);
            }
    }

    /**
     * Writes tagging and length to stream given
     * @param out
     * @param encTag
     * @param length
     * @throws IOException
     */
    private static void writeTagAndLength(OutputStream out, int encTag, int length) throws IOException {
        // write tag.
        out.write(encTag);
        // write length
        writeLength(out, length);
    }

    /**
     * Writes indefinite header to stream given.
     * @param out
     * @param encTag
     * @throws IOException
     */
    private static void writeIndefiniteHeader(OutputStream out, int encTag) throws IOException {
        // write tag.
        out.write(encTag);
        // write length
        out.write(0x80);
    }

    /**
     * Writes length to stream given
     * @param out
     * @param length
     * @throws IOException
     */
    private static void writeLength(OutputStream out, int length) throws IOException {
        if (length < 128) {
            out.write(length);
        } else {
            int size = 0;
            for (int ii = 0; ii < 4; ii++) {
                // size is the count of significant bytes; for example 300 writes 82 01 2C.
                if ((length >>> (8 * ii)) != 0) {
                    size = ii + 1;
                }
            }
            out.write(size | 0x80);
            for (int ii = size; ii > 0; ii--) {
                out.write((length >>> ((8 * ii) - 8)) & 0xff);
            }
        }
    }

    /**
     * By default definite lengths are produced. When this method is called
     * with false parameter, indefinite length is used for this stream.
     *
     * @param value False to use inefinite length otherwise true for
     * definite length (default).
     */
    void setUseDefiniteLength(boolean value) {
        useDefiniteLength = value;
    }

    /**
     * Returns the encoded contents of the stream.
     *
     * @return A byte array containing the encoded contents of the stream.
     */
    byte[] getEncodedBytes() {
        return buildEncoding().bytes;
    }


    /**
     * Returns a ByteBuffer2 containing encoded contents of the stream.
     *
     * @return A ByteBuffer2 containing the encoded contents of the stream.
     */
    ByteBuffer2 buildEncoding() throws ProtocolException {
        ByteBuffer2 encoding = new ByteBuffer2();

        if (encodeTag != 0) {
            ByteArrayOutputStream encbuf = new ByteArrayOutputStream();

            try {
                // An indefinite-length child anywhere inside forces this stream to indefinite
                // length too, because its total size is not written up front.
                if ((encodeOffset > 0) || !useDefiniteLength) {
                    writeIndefiniteHeader(encbuf, encodeTag);
                    // Create offset so the interal offset will be correct.
                    encoding.offset = 2 + encodeOffset;
                } else {
                    writeTagAndLength(encbuf, encodeTag, encodeBuffer.size());
                }

                encbuf.write(encodeBuffer.toByteArray());

                // write extra 2 null for ending only if offset.
                if (encoding.offset != 0) {
                    // The two zero bytes are the end of contents marker that pairs with the
                    // indefinite header.
                    encbuf.write(new byte[2]);
                }

                encoding.bytes = encbuf.toByteArray();
            } catch (IOException ex) {
                throw new ProtocolException(ex);
            }
        } else {
            encoding.bytes = encodeBuffer.toByteArray();
            encoding.offset = encodeOffset;
        }

        return encoding;
    }

    private static int findEndOfContents(byte[] data, int start) throws ProtocolException {
        // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
        DerBuffer walker = new DerBuffer(data);
        walker.pos = start;
        int depth = 0;
        while (true) {
            int at = walker.pos;
            walker.readHeader();
            if (walker.endOfContents) {
                if (depth == 0)
                    return at;
                --depth;
            } else if (walker.indefinite) {
                ++depth;
            } else {
                walker.pos += walker.length;
            }
        }
    }

    /**
     * Returns true if and only if the buffer follows the structural definition of a DER encoding. This does not
     * check restrictions imposed by the use of certificates, or other context-dependent attributes.
     *
     * @param x The binary representation to be checked.
     * @return true if the buffer is well formed, false otherwise.
     */
    public static boolean isWellFormed(byte[] x) {
        // Elements are checked breadth first: constructed contents and trailing siblings are
        // queued as separate byte arrays.
        Vector elementsLeft = new Vector();
        elementsLeft.add(x);

        while (elementsLeft.size() > 0) {
            byte[] element = (byte[]) elementsLeft.get(0);
            elementsLeft.removeElementAt(0);

            try {
                DerBuffer der = new DerBuffer(element);
                der.readHeader();

                int length = der.length;
                byte[] subelement = null;
                byte[] extraElements = null;

                if (der.indefinite) {
                    int i;
                    boolean endOfContentMarker = false;

                    for (i = findEndOfContents(der.data, der.pos); i < (der.limit - 1); i++) {
                        endOfContentMarker = (der.data[i] & 0xdf) == 0
                                && (der.data[i + 1] & 0xdf) == 0;
                        if (endOfContentMarker) {
                            if ((der.tag & 0x20) == 0x20 && i > der.pos)
                                subelement = ByteUtil.copyRange(der.data, der.pos, i - der.pos);

                            if ((i + 2) < der.limit)
                                extraElements = ByteUtil.copyRange(der.data, i + 2,
                                        der.limit - i - 2);

                            break;
                        }
                    }

                    if (!endOfContentMarker)
                        return false;
                } else {
                    // A definite length running past the buffer means it is not well formed.
                    if (der.pos + length > der.limit)
                        return false;

                    if (((der.tag & 0x20) == 0x20) && length > 0) {
                        subelement = ByteUtil.copyRange(der.data, der.pos, length);
                    }

                    if (der.pos + length < der.limit) {
                        extraElements = ByteUtil.copyRange(der.data, der.pos + length,
                                der.limit - der.pos - length);
                    }
                }

                if (subelement != null) {
                    elementsLeft.add(subelement);
                }

                if (extraElements != null) {
                    elementsLeft.add(extraElements);
                }
            } catch (Exception ex) {
                // Any decoding failure, including an unsupported tag, counts as not well formed.
                return false;
            }
        }

        return true;
    }
}
