/*
 * Decodes one BER tag-length-value element from a buffer that may still be incomplete, and encodes
 * its content back as a tagged octet string. decodeAt reads the header once, optionally checks the
 * tag against expectedTag, then takes the content once the whole definite length is present; each
 * step returns the offset it reached and keeps headerDone and done, so a later call with more
 * bytes can continue. onComplete is a hook run when the element finishes. Indefinite lengths are
 * recognised in the header but content decoding rejects them with error 702.
 */
package GardeZa;

/**
 * Base class representing the value section of a TLV fragment.
 */
class GeneralNameValue
{

    /**
     * Compared with the read tag with bit 32 masked off on both sides.
     */
    int expectedTag = 5;

    byte[] content = new byte[0];

    boolean checkType = true;

    boolean lengthKnown = true;

    /**
     * Tag plus length fields: 2 for the short form, 2 plus the length octets for the long form;
     * not updated for indefinite or end-of-contents headers.
     */
    int headerLength = 0;

    int tag = 0, length = 0;

    boolean indefinite = false, headerDone = false, done = false;

    public void setExpectedTag(int expectedTag)
    {
        this.expectedTag = expectedTag;
    }

    public void setTag(int expectedTag) { setExpectedTag(expectedTag); }

    public void setCheckType(boolean checkType)
    {
        this.checkType = checkType;
    }

    public void setLengthKnown(boolean lengthKnown)
    {
        this.lengthKnown = lengthKnown;
    }

    public boolean isLengthKnown()
    {
        return this.lengthKnown;
    }

    public void encodeTo(BerCodec writer) throws BerException
    {
        writer.writeOctetString(this.content, this.expectedTag);
    }

    public void decode(byte[] buffer) throws BerException
    {

        this.decodeAt(buffer, 0);
        // A truncated buffer that leaves the element unfinished is reported as error 447.
        if (!this.done)
        {
            throw new BerException(447, "No more data.");
        }
    }

    public int decode(byte[] buffer, int offset) throws BerException { return decodeAt(buffer, offset); }

    public int decodeAt(byte[] buffer, int offset) throws BerException
    {

        if (this.done)
        {
            return offset;

        }
        else
        {
            if (!this.headerDone)
            {

                // Fewer than two bytes, or missing long-length octets, leave headerDone false and
                // return the caller's offset, so a retry starts from there; an end-of-contents
                // pair also returns here, with done set.
                offset = this.readHeader(buffer, offset);
                if (!this.headerDone)
                {
                    return offset;
                }

                if (this.checkType)
                {
                    this.checkTagMatch();
                }

                // A definite zero length completes the element straight away.
                if (!this.indefinite && this.length == 0)
                {
                    this.content = new byte[0];
                    this.done = true;
                    this.onComplete();
                    return offset;
                }

            }

            // Later calls jump here once the header is done, so the offset passed must be the one
            // returned after the header.
            offset = this.decodeContent(buffer, offset);
            if (this.done)
            {
                this.onComplete();
            }

            return offset;
        }
    }

    protected int decodeContent(byte[] buffer, int offset)
    {

        // check for indefinite length encoding
        if (this.indefinite)
        {
            throw new BerException(702, "Not implemented.");
        }

        // wait until the header and the whole content are available
        if (!this.headerDone || offset + this.length > buffer.length)
        {
            // For example a length of 10 with only 6 bytes after offset returns offset unchanged
            // and waits for more data.
            return offset;
        }

        // grab content
        this.content = ByteUtil.slice(buffer, offset, this.length);
        offset += this.length;

        this.done = true;

        return this.decodeEnd(buffer, offset);
    }

    protected void onComplete()
    {
    }

    public int readHeader(byte[] buffer, int offset)
    {

        if ((buffer.length - offset) < 2)
        {
            return offset;
        }

        // grab tag and length
        this.tag = this.unsignedByteAt(buffer, offset++);
        int headerBytes = 1;

        // check for extended format
        if ((this.tag & '\u001f') == 31)
        {
            // Tags whose low five bits are all set (multi-byte tag numbers) are refused.
            throw new BerException(305, "Unsupported version.");
        }

        int lengthByte = this.unsignedByteAt(buffer, offset++);
        ++headerBytes;

        // check for end of contents
        this.done = (this.tag & -33) == 0 && (lengthByte & -33) == 0;
        // End of contents is a tag and length byte each equal to 0 or 32; done is set without
        // headerDone.
        if (this.done)
        {
            return offset;
        }

        // check for length form
        if ((lengthByte & 128) > 0)
        {

            // indefinite form
            byte lengthOctets = (byte) (lengthByte & -129);
            this.indefinite = lengthOctets == 0;
            if (this.indefinite)
            {
                this.headerDone = true;
                return offset;
            }

            // only lengths of up to 4 octets are supported
            if (lengthOctets > 4)
            {
                // E.g. bytes 0x82 0x01 0x00 give two length octets and length 256.
                throw new BerException(446, "Error decoding.");
            }

            // grab length
            this.length = 0;
            if (offset + lengthOctets > buffer.length)
            {
                // Steps back over the tag and first length byte, returning the caller's offset so
                // the header is read again later.
                return offset + -2;
            }

            int index;
            for (index = 0; index < lengthOctets; ++index)
            {
                this.length = this.length << 8 | this.unsignedByteAt(buffer, offset++);
                ++headerBytes;
            }
            if (this.length < 0)
            {
                // Four length octets with the top bit set go negative in an int and are refused.
                throw new BerException(446, "Error decoding.");
            }

        }
        else
        {

            // simple length
            this.length = lengthByte;
        }

        // ok good
        this.headerDone = true;
        this.headerLength = headerBytes;

        return offset;
    }

    protected int unsignedByteAt(byte[] buffer, int offset)
    {
        return buffer[offset] & 255;
    }

    public byte[] getContent()
    {
        return this.encodeValue().data;
    }

    public ByteSlice encodeValue() throws BerException
    {

        BerCodec writer = new BerCodec();
        this.encodeTo(writer);

        return writer.buildPacket();
    }

    protected void checkTagMatch() throws BerException
    {
        // Masking bit 32 lets a constructed tag match, e.g. 0x24 matches expected 4.
        if ((this.tag & -33) != (this.expectedTag & -33))
        {
            throw new BerException(222, "ASN type mismatch. Expected: " + this.expectedTag
                + " Found: " + this.tag);
        }
    }

    public void adoptTag()
    {
        // Makes the tag just read the one checked against and written by encodeTo.
        this.expectedTag = this.tag;
    }

    public int completeDecode(byte[] buffer, int offset) { return decodeEnd(buffer, offset); }

    public int decodeEnd(byte[] buffer, int offset)
    {

        // check for indefinite length encoding
        if (this.indefinite)
        {

            // check valid pos
            if (offset + 1 >= buffer.length)
            {
                // Both end-of-contents bytes are needed; until they arrive the offset is returned
                // without setting done.
                return offset;
            }

            // verify
            if (this.unsignedByteAt(buffer, offset) != 0
                || this.unsignedByteAt(buffer, offset + 1) != 0)
            {
                throw new BerException(446, "Error decoding.");
            }

            // update pos
            offset += 2;
        }

        this.done = true;

        return offset;
    }

}
