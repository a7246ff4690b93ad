package GardeZa;

// Octet string whose content can be read in chunks, either kept in memory or passed on to an output.
class ChunkTransformer extends TaggedBytes
{
    ByteSink3 output = null;
    int writtenCount = 0;

    public ChunkTransformer()
    {
        expectedTag = 4;
    }

    public ChunkTransformer(ByteSink3 output)
    {
        this.expectedTag = 4;
        this.output = output;
        writtenCount = 0;
    }

    /**
     * An empty value is written as a constructed header with indefinite length and no content
     * chunks, instead of as an empty primitive string.
     */
    @Override public void encodeTo(DerBuffer argDerEncoder) throws ProtocolException
    {
        if (content.length == 0) {
            DerBuffer derEncoder = new DerBuffer();
            derEncoder.setUseDefiniteLength(false);
            // Setting bit 0x20 marks the encoding as constructed, so the tag 4 becomes 0x24.
            derEncoder.setEncodeTag(expectedTag | 0x20);
            argDerEncoder.appendEncoded(derEncoder.buildEncoding());
            return;
        }
        super.encodeTo(argDerEncoder);
    }

    @Override protected int decodeContent(byte[] data, int index)
    {
        // Indefinite length: chunks are read one after another until the end-of-contents marker
        // sets complete.
        if (indefinite)
        {
            while (complete == false)
            {
                headerRead = false;

                int offset = readHeader(data, index);
                // readHeader parses the chunk header and may reset this flag, so it is set again
                // to keep the outer string in indefinite mode.
                indefinite = true;
                if (complete) break;
                // No complete header is available yet: the current index is returned so that
                // decoding can resume once more data arrives.
                if (headerRead == false)
                {
                    headerRead = true;
                    return index;
                }

                if (complete) break;

                if (tagByte <= 0) {
                    return index;
                }
                // The chunk must lie wholly inside the buffer; otherwise decoding stops and
                // resumes later at the same index.
                if (offset + contentLength >= data.length) {
                    return index;
                }

                // If we have an output then pass the data to the output. Otherwise keep up the data in memory.
                if (output != null) {
                    output.write(data, offset, contentLength);
                } else {
                    // Each chunk is appended to the collected value, so a value of 3 bytes
                    // followed by a chunk of 5 bytes gives a new array of 8 bytes.
                    byte[] lastValue = ByteUtils.copy(content);
                    content = new byte[lastValue.length + contentLength];
                    System.arraycopy(lastValue, 0, content, 0, lastValue.length);
                    System.arraycopy(data, offset, content, lastValue.length, contentLength);
                }

                index = offset + contentLength;
            }
        } else if (headerRead && index + contentLength <= data.length) {
            // Constructed encoding: the content consists of nested chunks
            if ((tagByte & 0x20) == 32) {
                // Read all nested chunks inside the content
                int maxIndex = index + contentLength;
                // Nested chunks are read only up to the end of the outer content, even when the
                // buffer holds more data after it.
                while (complete == false && index < maxIndex) {
                    headerRead = false;

                    int offset = readHeader(data, index);
                    if (complete) break;
                    // A header that reaches past the outer content means the lengths are
                    // inconsistent, so the loop stops.
                    if (offset > maxIndex) {
                        // Something wrong in the offsets: bail out
                        break;
                    }
                    if (headerRead == false) {
                        headerRead = true;
                        break;
                    }

                    if (tagByte <= 0) {
                        break;
                    }
                    if (offset + contentLength > data.length) {
                        break;
                    }

                    // If we have an output then pass the data to the output. Otherwise keep up the data in memory.
                    if (output != null) {
                        output.write(data, offset, contentLength);
                    } else {
                        byte[] lastValue = ByteUtils.copy(content);
                        content = new byte[lastValue.length + contentLength];
                        System.arraycopy(lastValue, 0, content, 0, lastValue.length);
                        System.arraycopy(data, offset, content, lastValue.length, contentLength);
                    }

                    index = offset + contentLength;
                }

                // The content is treated as complete, and the full outer length is consumed even
                // when the loop stopped early.
                complete = true;

                return maxIndex;
            }

            // If we have an output, pass the data to it. Otherwise keep the data in memory.
            if (output != null) {
                output.write(data, index, contentLength - writtenCount);
            } else {
                content = ByteUtils.copyRange(data, index, contentLength);
            }

            index += contentLength - writtenCount;
        } else if (headerRead && output != null) {
            // Only part of the content is available: pass what there is to the output.

            int len0 = Math.min(contentLength - writtenCount, data.length - index);
            output.write(data, index, len0);

            index += len0;
            writtenCount += len0;

            // Wait for more data until the whole content has been written.
            if (writtenCount < contentLength) {
                return index;
            }
        } else {
            return index;
        }

        // Only reached once the whole content has been consumed.
        return skipEndOfContents(data, index);
    }
}
