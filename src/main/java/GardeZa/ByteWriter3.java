package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Low level class for reading and writing BER encoded bytes from raw byte
 * arrays.
 */
public class ByteWriter3
{

    protected byte[] data = SecurityConfig.emptyBytes;

    protected int position = 0;

    private int markPosition = 0;

    private int markIndex = 0;

    protected int limit = 0;

    protected int tag = 0, length = 0;

    protected boolean indefinite = false, inheritedIndefinite = false,
        endOfContents = false;

    private int tagOverride = 0;

    private ByteArrayOutputStream buffer = null;

    protected ByteWriter3 parent = null;

    boolean useDefiniteLength = true;

    int contentLength = 0;

    ByteWriter3(byte[] contents, int tagNumber, ByteWriter3 writer)
    {
        this.data = contents;
        this.tagOverride = tagNumber;
        this.inheritedIndefinite = writer.indefinite;
        this.limit = contents.length;
        this.parent = writer;
    }

    ByteWriter3(byte[] contents, int tagNumber)
    {
        this.data = contents;
        this.tagOverride = tagNumber;
        this.limit = contents.length;
    }

    ByteWriter3(byte[] buffer)
    {

        this.data = buffer;
        this.limit = buffer.length;
    }

    /**
     * @return BER tag value just read from the current position.
     */
    int getTag()
    {
        return this.tag;
    }

    /**
     * @return true if no further element can be read.
     */
    boolean hasNext() throws CryptoException4
    {
        // The name reads inverted: true means no element remains.
        return !hasRemaining();
    }

    /**
     * Checks whether another element follows, without changing the position
     * of the stream.
     *
     * @return if there is more data to read.
     */
    protected boolean hasRemaining() throws CryptoException4
    {

        boolean hasMore = true;

        // backup current position
        int backup = this.position, backuplen = this.length, backuptag = this.tag;

        try
        {

            // check for empty
            if (this.position >= this.limit)
            {
                hasMore = false;
            }
            else
            {

                // check byte at position for end of contents
                this.readHeader();

                // check
                if (this.endOfContents)
                {
                    hasMore = false;
                }
                else if (this.inheritedIndefinite)
                {
                    hasMore = true;
                }
                else
                {
                    // For definite lengths, more data is only reported when the element fits
                    // inside the array.
                    hasMore = this.position + this.length - 1 < this.data.length;
                }

            }
        }
        catch (CryptoException4 e)
        {

            // check for no more data
            if (e.getErrorCode() == 447)
            {
                hasMore = false;
            }
            else
            {
                throw e;
            }
        }

        // reset stream to previous position
        this.position = backup;
        this.length = backuplen;
        this.tag = backuptag;

        // ok
        return hasMore;
    }

    /**
     * Changes this writer to contain the contents of the current element only.
     */
    void trimToElement() throws CryptoException4
    {

        this.readHeader();
        if (this.position + this.length > this.data.length)
        {
            throw new CryptoException4(447, "No more data.");
        }

        byte[] temp = new byte[this.length];
        System.arraycopy(this.data, this.position, temp, 0, this.length);

        this.data = temp;
        this.limit = this.length;

        // reset pointers
        this.markIndex = 0;
        this.markPosition = 0;
        this.position = 0;
    }

    /**
     * Formats OID components as a dotted string.
     */
    static String parseOid(int[] id)
    {

        StringBuffer result = new StringBuffer();
        int len = id.length;

        long converted = 0;
        int value;
        for (int i = 0; i < len; i++)
        {

            // components are treated as unsigned
            value = id[i];
            // Components are printed as unsigned, so -1 appears as 4294967295.
            converted = value & 0xFFFFFFFFL;
            result.append(converted);

            // check for more
            if (i < len - 1)
            {
                result.append('.');
            }
        }

        // ok
        return result.toString();
    }

    /**
     * Reads constructed element as another ByteWriter3 at current position.
     */
    ByteWriter3 readSubElement() throws CryptoException4
    {
        byte[] temp = this.readContent();
        return new ByteWriter3(temp, this.tag);
    }

    /**
     * Reads constructed element as another ByteWriter3 at the specified
     * position.
     *
     * @param pos index to jump to before reading.
     */
    ByteWriter3 readSubElementAt(int pos) throws CryptoException4
    {
        byte[] content = this.readBytesAt(pos);
        return new ByteWriter3(content, this.tag);
    }

    /**
     * Reads the current element as a signed integer.
     */
    int readInteger() throws CryptoException4
    {

        // read header
        this.readHeader();

        int result;

        // check for longer than 32 bits
        if (this.length > 4)
        {
            // Values longer than four bytes are accepted only if the extra leading bytes are zero,
            // so they fit an int.
            for (int i = 0; i < this.length - 4; i++)
            {
                if (this.readByte() != 0)
                {
                    throw new CryptoException4(446, "Error decoding.");
                }
            }
        }

        // absorb sign
        result = (this.peekByte() & 128) != 0 ? -1 : 0;

        // adapt bytes
        for (int i = 0; i < Math.min(this.length, 4); i++)
        {

            // update
            result = result << 8 | this.readByte();
        }

        return result;
    }

    /**
     * Jumps to the given position and reads the contents of the current element
     * as a byte[].
     */
    byte[] readBytesAt(int pos) throws CryptoException4
    {

        // seek
        this.skipTo(pos);

        // read content
        return this.readContent();
    }

    /**
     * Creates a slice starting at the current element.
     */
    protected ByteWriter3 openSlice() throws CryptoException4
    {

        // read header
        this.readHeader();

        ByteWriter3 result = null;
        result = new ByteWriter3(this.data, this.tag, this);
        result.position = this.position;

        // update limit
        if (!this.indefinite)
        {
            result.limit = this.position + this.length;
        }

        return result;
    }

    /**
     * Ends reading a slice, skipping its end of contents if needed, and moves
     * the parent to the position after it.
     */
    protected void finishElement() throws CryptoException4
    {
        if (this.hasNext())
        {
            if (this.inheritedIndefinite)
            {
                this.position += 2;
            }

            if (this.parent != null)
            {
                this.parent.position = this.position;
            }

        }
        else
        {
            throw new CryptoException4(446, "Error decoding.");
        }
    }

    /**
     * Reads the contents of the current element as a byte[].
     */
    byte[] readContent() throws CryptoException4
    {

        // read header
        this.readHeader();

        // handle indefinite
        if (!this.indefinite)
        {

            // read length
            if (this.position + this.length > this.data.length)
            {
                throw new CryptoException4(447, "No more data.");
            }

            byte[] bytes = new byte[this.length];
            System.arraycopy(this.data, this.position, bytes, 0, this.length);

            this.position += this.length;

            return bytes;
        }
        else if ((this.tag | 32) == 0)
        {
            throw new CryptoException4(446, "Error decoding.");
        }

        // back up position
        this.position -= 2;

        // create slice
        ByteWriter3 slice = this.openSlice();

        // collect the contents of the nested elements
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (!slice.hasNext())
        {
            output.writeBytes(slice.readContent());
        }

        // finish
        slice.finishElement();

        return output.toByteArray();
    }

    /**
     * Reads the contents of the current element as bit string contents.
     */
    byte[] readOctetString() throws CryptoException4
    {

        // read contents
        byte[] content = this.readContent();

        // check for empty string
        if (this.length == 0)
        {
            throw new CryptoException4(446, "Error decoding.");
        }

        // the unused bit count must be below 8
        if (content[0] > 7)
        {
            throw new CryptoException4(446, "Error decoding.");
        }

        return content;
    }

    /*
    * Jumps to the specified position and reads the OID there as an int[].
    */
    int[] readOidAt(int pos) throws CryptoException4
    {

        // seek
        this.skipTo(pos);

        // read oid
        return this.readOid();
    }

    /**
     * Reads the current element as an OID string.
     */
    String readOidString() throws CryptoException4
    {
        return parseOid(this.readOid());
    }

    String readString() throws CryptoException4 { return readOidString(); }

    byte[] readBytes() throws CryptoException4 { return readContent(); }

    /**
     * Reads the current element as int[] OID.
     */
    int[] readOid() throws CryptoException4
    {

        int index = 1, value;
        // The result is capped at 255 components; slot 0 is left free for the split of the first
        // subidentifier.
        int[] converted = new int[255];

        // read header
        this.readHeader();

        // return 0 if the length is 0
        if (this.length == 0)
        {
            return new int[]{0};
        }

        // loop to parse bytes
        int chunk;
        for (int i = this.length; i > 0; )
        {

            // grab a chunk
            value = 0;
            while (true)
            {

                // check for invalid encoding
                chunk = this.readByte();
                // Checked before the shift: any of the top seven bits set would overflow on the
                // next 7-bit step.
                if ((value & -33554432) != 0)
                {
                    throw new CryptoException4(446,
                        "Error decoding: subidentifier too long.");
                }

                // update value and position
                value = (value << 7) + (chunk & -129);
                i--;

                // if the high bit isn't set, then its the last
                if ((chunk & 128) == 0)
                {
                    break;
                }

            }

            // check for overflow
            if (index == 255)
            {
                throw new CryptoException4(446,
                    "Error decoding: MaxObjID value (255) has been reached.");
            }

            // update current object id array
            converted[index++] = value;

        }

        // pack into exact array size
        int[] copy = new int[index];
        System.arraycopy(converted, 0, copy, 0, index);
        converted = copy;

        // split the first subidentifier into the first two components
        value = converted[1];
        converted[0] = (value >= 0 && value < 80) ? value / 40 : 2;
        converted[1] = (value >= 0 && value < 80) ? value % 40 : value - 80;

        // ok
        return converted;
    }

    /*
    * Jumps to the specified position and reads the OID there as a string.
    */
    String readOidStringAt(int pos) throws CryptoException4
    {
        return parseOid(this.readOidAt(pos));
    }

    /**
     * Reads a null value at the current position.
     */
    void readNull() throws CryptoException4
    {
        this.readHeader();
        if (this.length != 0)
        {
            throw new CryptoException4(446, "Error decoding: malformed NULL.");
        }
    }

    /**
     * Reads the ASN HEADER, or in other words the tag and length fields.
     */
    void readHeader() throws CryptoException4
    {

        // read ASN HEADER: tag byte
        this.tag = this.readByte();

        // check for extended format
        if ((this.tag & 31) == 31)
        {
            throw new CryptoException4(305, "Unsupported version.");
        }

        // read length
        this.readLength();
    }

    void readSequence() throws CryptoException4 { readHeader(); }

    int readVersion() throws CryptoException4 { return readInteger(); }

    /**
     * Reads the length of the current element, handling both indefinite and
     * definite long forms.
     */
    void readLength() throws CryptoException4
    {

        // read first byte
        int lengthByte = this.readByte();

        // check for end
        this.endOfContents = (this.tag & -33) == 0 && (lengthByte & -33) == 0;
        if (this.endOfContents)
        {
            return;

            // check for length form
        }
        else if ((lengthByte & 128) > 0)
        {

            // indefinite form
            byte lengthOctets = (byte) (lengthByte & -129);
            this.indefinite = lengthOctets == 0;

            if (this.indefinite)
            {
                return;
            }

            // only lengths of up to 4 octets are supported
            if (lengthOctets > 4)
            {
                throw new CryptoException4(446, "Error decoding.");
            }

            // grab length
            this.length = 0;
            for (int index = 0; index < lengthOctets; ++index)
            {
                // Four length octets can exceed Integer.MAX_VALUE; the negative result is rejected
                // below.
                this.length = this.length << 8 | this.readByte();
            }

        }
        else
        {

            // simple length
            this.indefinite = false;
            this.length = lengthByte;
        }

        // check length
        if (this.length < 0)
        {
            throw new CryptoException4(446, "Error decoding.");
        }
    }

    /**
     * Reads the byte at the current position without moving the position
     * forward.
     */
    protected int peekByte() throws CryptoException4
    {

        // get byte
        if (this.position < this.limit)
        {
            return this.data[this.position] & 255;
        }
        else
        {
            throw new CryptoException4(447, "No more data.");
        }
    }

    int getPosition()
    {
        return this.position;
    }

    int peekTag() throws CryptoException4 { return peekByte(); }

    /**
     * Reads the byte at the current position and moves past it.
     */
    int readByte() throws CryptoException4
    {

        // get byte
        if (this.position < this.limit)
        {

            // adjust
            return this.data[this.position++] & 255;

        }
        else
        {
            throw new CryptoException4(447, "No more data.");
        }
    }

    /**
     * Moves writer pointer to the specified index.
     *
     * @param idx Index of element to jump to.
     */
    void skipTo(int idx) throws CryptoException4
    {

        // rewind check
        if (idx < this.markIndex)
        {
            this.markPosition = 0;
            this.markIndex = 0;
        }

        // parse out the element specified by index
        this.position = this.markPosition;
        while (this.markIndex < idx)
        {

            this.readHeader();

            // Skipping assumes definite lengths; an indefinite element would be stepped over
            // wrongly.
            this.position += this.length;
            this.markIndex++;
        }

        // The reached index and position are kept so a later forward seek continues from here.
        this.markPosition = this.position;
    }

    ByteWriter3()
    {
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * Parses a dotted OID string into its numeric components.
     */
    static int[] parseOid(String oid)
    {

        // map tokens
        int[] result = new int[255];
        int matchend = 0, tokenstart, tokenend, index = 0;
        int total = oid.length();

        // loop through and peel off tokens
        while (matchend < total)
        {

            // skip non-numeric stuff
            tokenstart = matchend;
            while (tokenstart < total && !Character.isDigit(oid.charAt(tokenstart)))
            {
                tokenstart++;
            }

            // move to end of digits
            tokenend = tokenstart;
            while (tokenend < total && Character.isDigit(oid.charAt(tokenend)))
            {
                tokenend++;
            }
            matchend = tokenend;

            // check for numbers
            if (tokenstart != tokenend)
            {
                // Values up to 4294967295 are parsed as long and cut to int, matching the unsigned
                // printing of parseOid(int[]).
                result[index++] = (int) Long.parseLong(oid.substring(tokenstart, tokenend));
            }
        }

        // adjust
        int[] copy = new int[index];
        System.arraycopy(result, 0, copy, 0, index);

        return copy;
    }

    /**
     * Sets the tag to use when writing this element.
     *
     * @param tagNumber to write as tag.
     */
    void setTagOverride(int tagNumber)
    {
        this.tagOverride = tagNumber;
    }

    void setTag(int tagNumber) { setTagOverride(tagNumber); }

    void wrap(int tagNumber) { setTagOverride(tagNumber); }

    void wrapWithTag(int tagNumber) { setTagOverride(tagNumber); }

    /**
     * Appends the bytes of an <code>ByteBuffer2</code> to this element and,
     * if the chunk carries a content length, records the resulting content
     * length.
     *
     * @param chunk the <code>ByteBuffer2</code> containing the DER content
     *              and its content length.
     * @throws CryptoException4 if error encoding.
     */
    void writeEncoded(ByteBuffer2 chunk) throws CryptoException4
    {

        if (chunk.offset > 0)
        {
            // Recorded relative to the bytes already buffered, so the content length includes
            // everything written before this chunk.
            contentLength = chunk.offset + buffer.size();
        }

        try
        {
            buffer.write(chunk.bytes);
        }
        catch (IOException e)
        {
            throw new CryptoException4(e);
        }
    }

    void append(ByteBuffer2 chunk) throws CryptoException4 { writeEncoded(chunk); }

    void write(ByteBuffer2 chunk) throws CryptoException4 { writeEncoded(chunk); }

    void writeRaw(ByteBuffer2 chunk) throws CryptoException4 { writeEncoded(chunk); }

    void writeElement(ByteBuffer2 chunk) throws CryptoException4 { writeEncoded(chunk); }

    /**
     * Appends raw bytes to the buffer.
     *
     * @throws CryptoException4 if errors are thrown while writting to the
     *                          <code>ByteArrayOutputStream</code>.
     */
    void writeRaw(byte[] content) throws CryptoException4
    {
        try
        {
            buffer.write(content);
        }
        catch (IOException e)
        {
            throw new CryptoException4(e);
        }
    }

    /**
     * Appends an octet string to the buffer.
     */
    void writeOctetString(byte[] value) throws CryptoException4
    {
        this.writeTagged(value, 4);
    }

    void writeInteger(int value) throws CryptoException4
    {
        this.writeIntValue(value, 2);
    }

    void writeBytes(byte[] value, int tag) throws CryptoException4
    {
        this.writeTagged(value, tag);
    }

    void writeValue(byte[] value, int tag) throws CryptoException4 { writeTagged(value, tag); }

    void writeNull() throws CryptoException4
    {
        this.writeEmpty(5);
    }

    void writeOidValue(String value, int tag) throws CryptoException4
    {
        this.writeOidBytes(parseOid(value), tag);
    }

    void writeOid(String oid) throws CryptoException4
    {
        this.writeOidBytes(parseOid(oid), 6);
    }

    /**
     * Sets the sequence tag.
     */
    void setSequenceTag() throws CryptoException4
    {

        this.tagOverride = 48;

    }

    /**
     * Appends a signed integer
     */
    void writeIntValue(int value, int tag) throws CryptoException4
    {

        // find total needed bytes
        int bytes = 4, curval;
        // Drops leading bytes that only repeat the sign, keeping at least one: 127 takes one byte,
        // 128 takes two (00 80), -128 takes one.
        for (int mask = -8388608; ((value & mask) == 0 || (value & mask) == mask)
            && bytes > 1; bytes--)
        {
            value <<= 8;
        }

        try
        {

            // write tag/length
            writeTagAndLength(this.buffer, tag, bytes);

            // go
            curval = -16777216;
            while (bytes > 0)
            {

                // write
                this.buffer.write((byte) ((value & curval) >>> 24));
                value <<= 8;
                bytes--;
            }
        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Writes a tagged byte[] array
     */
    void writeTagged(byte[] content, int tag) throws CryptoException4
    {

        // check input
        if (content == null)
        {
            throw new CryptoException4(445, "Error encoding.");
        }

        try
        {

            // write tag and length
            writeTagAndLength(this.buffer, tag, content.length);

            // write contents
            this.buffer.write(content);

        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Writes the passed byte array as an integer encoding.
     *
     * @param value bytes of an unsigned integer.
     */
    void writeIntegerBytes(byte[] value) throws CryptoException4
    {
        this.writeIntegerWithTag(value, 2);
    }

    /**
     * Writes the passed byte array as an integer encoding.
     *
     * @param value bytes of an unsigned integer.
     * @param tag
     */
    void writeIntegerWithTag(byte[] value, int tag) throws CryptoException4
    {

        // check input
        if (value == null)
        {
            throw new CryptoException4(445, "Error encoding.");
        }

        // look for zero padding to avoid negative integers
        boolean needspad = value.length > 0 && (value[0] & 0xff) >= 128;

        try
        {

            // write tag and length
            writeTagAndLength(this.buffer, tag, value.length + (needspad ? 1 : 0));
            if (needspad)
            {
                this.buffer.write(0);
            }

            // copy data bits
            this.buffer.write(value);

        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Writes the supplied byte array as a bit string.
     */
    void writeBitString(byte[] value, int tag) throws CryptoException4
    {

        // check
        if (value == null || value.length == 0)
        {
            throw new CryptoException4(445, "Error encoding.");
        }

        // copy contents
        byte[] contents = new byte[value.length + 1];
        // A zero unused-bit count comes first, so the value must be whole bytes.
        contents[0] = 0;
        System.arraycopy(value, 0, contents, 1, value.length);

        // write
        this.writeTagged(contents, tag);
    }

    /**
     * Appends a bit string.
     */
    void writeBitStringUnused(byte[] value, int tag) throws CryptoException4
    {

        // check
        if (value == null || value.length == 0 || value[0] > 7)
        {
            throw new CryptoException4(445, "Error encoding.");
        }

        // write
        this.writeTagged(value, tag);
    }

    /**
     * Writes an ASN 'empty'
     */
    void writeEmpty(int tag) throws CryptoException4
    {

        try
        {

            writeTagAndLength(this.buffer, tag, 0);

        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Encodes OID components and appends them to the buffer.
     */
    private void writeOidBytes(int[] oid, int tag) throws CryptoException4
    {

        // convert input
        int len = oid.length, i = 0, chunks;
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();

        // first octet holds the first two components
        if (len < 2)
        {
            encoded.write(0);
            i++;

        }
        else
        {
            // The first two components share one octet; example: 1.2 gives 42.
            encoded.write(oid[0] * 40 + oid[1]);
            i += 2;
        }

        // loop to write octets beyond first octet
        int chunk = 0;
        while (i < len)
        {

            // check for usual case
            chunk = oid[i++];
            // Values below 127 fit in one octet; 127 itself takes the multi-octet path.
            if (0 <= chunk && chunk < 127)
            {
                encoded.write(chunk);
                continue;
            }

            int mask = 127;
            int add = 0;
            int msb = 127;
            int pos = 0;

            // find most significant set bit
            while (msb != 0)
            {
                if ((chunk & msb) != 0)
                {
                    mask = msb;
                    add = pos;
                }
                msb <<= 7;
                pos += 7;
            }

            // write out chunks
            while (mask != 127)
            {

                // check for left
                if (mask == 31457280)
                {
                    mask = 266338304;
                }

                // write chunk
                encoded.write((chunk & mask) >>> add | 128);

                mask >>>= 7;
                add -= 7;
            }

            // write least significant 7 bits
            encoded.write(chunk & mask);

        }

        // ok go
        byte[] bytes = encoded.toByteArray();
        try
        {

            writeTagAndLength(this.buffer, tag, bytes.length);
            this.buffer.write(bytes);

        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Appends a sub element's content to the buffer. The sub element's
     * overridden tag will be used to create a sequence header.
     *
     * @param subelement
     */
    void writeElement(ByteWriter3 subelement) throws CryptoException4
    {

        try
        {

            // write sequence tag
            if (subelement.tagOverride != 0)
            {
                writeTagAndLength(this.buffer, subelement.tagOverride,
                    subelement.buffer.size());
            }

            // write content
            this.buffer.write(subelement.buffer.toByteArray());

        }
        catch (IOException ex)
        {
            throw new CryptoException4(ex);
        }
    }

    /**
     * Writes the tag and length fields to the provided <code>OutputStream</code>.
     *
     * @param stream <code>OutputStream</code>
     * @param tag    BER TAG Value for the newly inserted definite length object.
     * @param length of the content.
     * @throws IOException if an error occurs when writing to the <code>OutputStream</code>.
     */
    private static void writeTagAndLength(OutputStream stream, int tag, int length)
        throws IOException
    {

        // write tag
        stream.write(tag);

        // write length
        writeLength(stream, length);
    }

    /**
     * Writes the specified BER TAG and indefinite length flag. No length value
     * is written.
     *
     * @param stream <code>OutputStream</code>
     * @param tag    BER TAG Value for the newly inserted indefinite length object.
     * @throws IOException if an error occurs when writing to the <code>OutputStream</code>.
     */
    private static void writeIndefiniteHeader(OutputStream stream, int tag)
        throws IOException
    {

        // write tag
        stream.write(tag);

        // write length as an indefinite length
        stream.write(128);
    }

    /**
     * Writes the length field to the provided <code>OutputStream</code>.
     *
     * @param stream <code>OutputStream</code>
     * @param length define length value for specified new object.
     * @throws IOException if an error occurs when writing to the <code>OutputStream</code>.
     */
    private static void writeLength(OutputStream stream, int length)
        throws IOException
    {

        // check for short form
        if (length < 128)
        {
            stream.write(length);
        }
        else
        {

            // check for long form
            int counter = 0, count = 0;
            while (counter < 4)
            {

                // Counts the bytes needed; example: 300 needs 2, written as 0x82 0x01 0x2C.
                if (length >>> 8 * counter != 0)
                {
                    count = counter + 1;
                }
                counter++;
            }

            stream.write(count | 128);
            for (counter = count; counter > 0; counter--)
            {
                stream.write(length >>> 8 * counter - 8 & 255);
            }
        }
    }

    /**
     * Set to <code>true</code> if definite length is desired (default value).
     * When set to false, an element written with a tag override uses the
     * indefinite length form.
     *
     * @param definite
     */
    void setUseDefiniteLength(boolean definite)
    {
        this.useDefiniteLength = definite;
    }

    byte[] getEncoded()
    {
        return this.buildEncoding().bytes;
    }

    ByteBuffer2 toBytes() throws CryptoException4 { return buildEncoding(); }

    ByteBuffer2 toByteArray() throws CryptoException4 { return buildEncoding(); }

    /**
     * Constructs the TLV structure based on the buffer contents and the
     * <code>tagOverride</code> field.
     *
     * @return the encoded bytes in an <code>ByteBuffer2</code>, together with
     *         the content length when the indefinite form is used.
     *
     * @throws CryptoException4
     *             if errors occur writing the encoding.
     */
    ByteBuffer2 buildEncoding() throws CryptoException4
    {

        ByteBuffer2 eChunk = new ByteBuffer2();

        // check for tag override
        if (this.tagOverride != 0)
        {

            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            try
            {

                // check for complete content length
                if (this.contentLength > 0 || !useDefiniteLength)
                {
                    writeIndefiniteHeader(encoded, this.tagOverride);
                    eChunk.offset = this.contentLength + 2;
                }
                else
                {
                    writeTagAndLength(encoded, this.tagOverride, this.buffer.size());
                }

                encoded.write(this.buffer.toByteArray());
                if (eChunk.offset != 0)
                {
                    // Write an End of Contents for the indefinite form.
                    encoded.write(new byte[2]);
                }
                eChunk.bytes = encoded.toByteArray();
            }
            catch (IOException ioe)
            {
                throw new CryptoException4(ioe);
            }
        }
        else
        {
            eChunk.bytes = buffer.toByteArray();
            eChunk.offset = contentLength;
        }
        return eChunk;
    }

    /**
     * Checks to determine if the input is a well-formed BER object. Uses a
     * simplified algorithm: the contents of an indefinite length element end
     * at the first end-of-contents octets found.
     *
     * @param buffer input to test
     * @return false if not well-formed
     */
    public static boolean isWellFormed(byte[] buffer)
    {

        // create queue and push on the initial buffer
        Vector queue = new Vector();
        queue.add(buffer);

        // subdivide
        ByteWriter3 ber = null;
        byte[] rest = null, contents = null;
        int len;
        // Elements and what follows them are checked breadth-first until every piece has been
        // parsed.
        while (queue.size() > 0)
        {

            // get next HEADER
            rest = (byte[]) queue.get(0);
            queue.removeElementAt(0);

            // parse
            try
            {

                // create writer and read HEADER
                ber = new ByteWriter3(rest);
                ber.readHeader();

                len = ber.length;
                contents = null;
                rest = null;
                if (ber.indefinite)
                {

                    // search for the end-of-contents octets
                    boolean eocFound = false;

                    int end = ber.position;
                    while (end < ber.limit - 1)
                    {

                        byte first = ber.data[end];
                        byte second = ber.data[end + 1];

                        // The first pair of zero octets found ends the element, even inside a
                        // nested one or inside data.
                        eocFound = (first & -33) == 0 && (second & -33) == 0;
                        if (!eocFound)
                        {
                            end++;
                        }
                        else
                        {

							/* Constructed with End of Contents found */
                            if ((ber.tag & 32) == 32 && end > ber.position)
                            {
                                contents = ByteArrays3.slice(ber.data, ber.position, end
                                    - ber.position);
                            }

                            if ((end + 2) < ber.limit)
                            {
                                rest = ByteArrays3.slice(ber.data, end + 2, ber.limit - end - 2);
                            }
                            break;
                        }
                    }

                    if (!eocFound)
                    {
                        return false;
                    }

                }
                else
                {

                    // check length
                    if (ber.position + len > ber.limit)
                    {
                        return false;
                    }

                    // slice out contents
                    if ((ber.tag & 32) == 32 && len > 0)
                    {
                        contents = ByteArrays3.slice(ber.data, ber.position, len);
                    }

                    // slice out rest
                    if (ber.position + len < ber.limit)
                    {
                        rest = ByteArrays3.slice(ber.data, ber.position + len, ber.limit
                            - ber.position - len);
                    }

                }

                // push content
                if (contents != null)
                {
                    queue.add(contents);
                }
                if (rest != null)
                {
                    queue.add(rest);
                }

            }
            catch (Exception e)
            {
                return false;
            }
        }

        // ok
        return true;
    }
}
