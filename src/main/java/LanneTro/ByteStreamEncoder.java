/*
 * Encodes and decodes a BER octet string value with tag 4, including the constructed form whose
 * content is split into chunks. Decoding can run over several calls as input arrives. readHeader
 * flags the end-of-contents marker, and decodeContent joins the chunk payloads into content. When
 * a TagInfo filter is given, each payload is written to the filter instead of being kept.
 */
package LanneTro;

class ByteStreamEncoder extends BinaryValue3
{
    /**
     * When set, decoded payload bytes go to this sink and content is left unchanged.
     */
    TagInfo filter = null;
    /**
     * Payload bytes already written to the filter for a primitive value whose content arrives
     * across several calls.
     */
    int consumed = 0;
    // Set once a header read is the end-of-contents marker (zero tag and zero length).
    boolean complete = false;

    public ByteStreamEncoder()
    {
        tag = 4;
    }

    public ByteStreamEncoder(TagInfo os)
    {
        tag = 4;
        filter = os;
        consumed = 0;
    }

    @Override
    public void encode(BerCodec out) throws DriverException
    {
        // With no content, only a constructed header with indefinite length is written (tag 4 |
        // 0x20 gives 0x24); no chunks or end-of-contents bytes are written here.
        if(content.length == 0)
        {
            OutputBuffer temp = new OutputBuffer();
            temp.setDefinite(false);
            temp.setTag(tag | 0x20);
            byte[] newBytes = temp.toBytes();
            out.writeRaw(newBytes);
        }
        else
        {
            super.encode(out);
        }
    }

    @Override
    protected int readHeader(byte[] in, int offset) throws DriverException
    {
        int count = super.readHeader(in, offset);
        // Masking off the constructed bit 0x20 means a zero tag with zero length counts as the end
        // marker whether or not that bit is set.
        if(headerRead && (parsedTag & ~0x20) == 0 && contentLength == 0)
            complete = true;
        return count;
    }

    @Override
    protected int decodeContent(byte[] in, int decoded) throws DriverException
    {
        int count;

        // Indefinite length: each pass reads one chunk header at decoded and appends that chunk,
        // until the end marker sets complete.
        if(indefiniteLength)
        {
            while(!complete)
            {
                headerRead = false;
                count = readHeader(in, decoded);
                // Set again after each chunk header read, so that the outer value is still treated
                // as indefinite length on the next call.
                indefiniteLength = true;
                if(complete) break;

                if(headerRead)
                {
                    if(complete) break;
                    if(parsedTag > 0)
                    {
                        // If the chunk payload is not yet fully in the buffer, decoded is returned
                        // unchanged. The same chunk header is then read again once more input has
                        // arrived.
                        if(count + contentLength < in.length)
                        {
                            if(filter != null)
                                filter.write(in, count, contentLength);
                            else
                            {
                                // Appending copies the old content into a new array that is one
                                // chunk longer; for example, 5 bytes held plus a 3-byte chunk
                                // gives an 8-byte array.
                                byte[] temp = StringUtil5.copyBytes(content);
                                content = new byte[temp.length + contentLength];
                                System.arraycopy(temp, 0, content, 0, temp.length);
                                System.arraycopy(in, count, content, temp.length, contentLength);
                            }
                            decoded = count + contentLength;
                        }
                        else
                            return decoded;
                    }
                    else
                        return decoded;
                }
                else
                {
                    headerRead = true;
                    return decoded;
                }
            }
        }
        else if(headerRead && (decoded + contentLength <= in.length))
        {
            // Definite length with the constructed bit set: the chunks lie between decoded and
            // limit. For example, contentLength 10 at offset 2 gives limit 12.
            if((parsedTag & 0x20) == 32)
            {
                int limit = decoded + contentLength;

                while(!complete && decoded < limit)
                {
                    headerRead = false;
                    count = readHeader(in, decoded);
                    if(complete) break;

                    if(count <= limit)
                    {
                        if(headerRead)
                        {
                            if(parsedTag > 0)
                            {
                                if(count + contentLength <= in.length)
                                {
                                    if(filter != null)
                                        filter.write(in, count, contentLength);
                                    else
                                    {
                                        byte[] temp = StringUtil5.copyBytes(content);
                                        content = new byte[temp.length + contentLength];
                                        System.arraycopy(temp, 0, content, 0, temp.length);
                                        System.arraycopy(in, count, content, temp.length, contentLength);
                                    }
                                    decoded = count + contentLength;
                                }
                                else
                                    break;
                            }
                            else
                                break;
                        }
                        else
                        {
                            headerRead = true;
                            break;
                        }
                    }
                    else
                        break;
                }
                // Whatever condition ended the loop, the value is marked complete and decoding
                // resumes at limit, the end of the outer value.
                complete = true;
                return limit;
            }
            else
            {
                // A primitive definite-length value that is wholly in the buffer has its payload
                // taken in one step.
                if(filter != null)
                    filter.write(in, decoded, contentLength);
                else
                    content = StringUtil5.copyRange(in, decoded, contentLength);
                decoded += contentLength;
            }
        }
        else if(headerRead && filter != null)
        {
            // A primitive value with a filter that is not wholly in the buffer: the bytes present
            // are written now and counted in consumed. With contentLength 100 and 40 bytes
            // available, 40 are written and the call returns; later calls write the rest until
            // consumed reaches 100.
            int remaining = Math.min(contentLength - consumed, in.length - decoded);
            filter.write(in, decoded, remaining);
            decoded += remaining;
            consumed += remaining;
            if(consumed < contentLength) return decoded;
        }
        else
            return decoded;

        // All content has been read, so the base class finishes the value from the new offset.
        return finishDecode(in, decoded);
    }
}
