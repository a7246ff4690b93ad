/*
 * Decodes a tagged value with expected tag 4. Its bytes may be primitive or built from nested
 * chunks, with definite or indefinite length, and may arrive over several calls. Decoded bytes go
 * either into the content array or, when a ByteSink3 is given, straight into that sink.
 * decodeContent relies on base-class state set by readHeader (headerRead, contentLength, tagByte,
 * complete, indefinite). It returns the offset where decoding stopped, so a later call can resume
 * there.
 */
package GardeZa;

class ChunkFilter extends TaggedBytes {
    /**
     * Optional sink: when set, every decoded chunk is written here instead of being appended to
     * content.
     */
    ByteSink3 buffer = null;
    /**
     * Bytes of a primitive value already streamed into buffer across calls; compared with
     * contentLength to decide whether more input is needed.
     */
    int bufferedCount = 0;

    public ChunkFilter() {
        expectedTag = 4;
    }

    public ChunkFilter(ByteSink3 buffer) {
        expectedTag = 4;
        this.buffer = buffer;
        this.bufferedCount = 0;
    }

    @Override
    public void encodeTo(DerBuffer output) throws ProtocolException {
        // Empty content is written as a constructed header (4 | 0x20 = 0x24) with indefinite
        // length, not as a primitive value of length zero.
        if (content.length == 0) {
            DerBuffer writer = new DerBuffer();
            writer.setUseDefiniteLength(false);
            writer.setEncodeTag(expectedTag | 0x20);
            output.appendEncoded(writer.buildEncoding());
        }
        else {
            super.encodeTo(output);
        }
    }

    @Override
    protected int decodeContent(byte[] encoded, int offset) {
        // Definite-length path; it acts only once the outer header has been read and its whole
        // content is present in encoded.
        if (!indefinite) {
            if (headerRead && offset + contentLength <= encoded.length) {
                // constructed encoding: the content is a sequence of nested chunks
                if ((tagByte & 0x20) == 32) {
                    // End of the outer value; inner headers are read only while offset stays
                    // before it.
                    int lastOffset = offset + contentLength;

                    while (!complete && offset < lastOffset) {
                        headerRead = false;

                        // readHeader returns the offset just past the inner header, where that
                        // chunk's content begins.
                        int length2 = readHeader(encoded, offset);

                        if (complete || length2 > lastOffset)
                            break;

                        offset = length2;

                        // A header that could not be fully read stops the loop with headerRead
                        // forced true, so the outer length is still treated as consumed.
                        if (!headerRead) {
                            headerRead = true;
                            break;
                        }
                        else if (tagByte > 0 && offset + contentLength <= encoded.length) {
                            if (buffer != null)
                                buffer.write(encoded, offset, contentLength);
                            else {
                                // Without a buffer, each chunk is appended by reallocating content;
                                // two chunks of 3 and 5 bytes give an 8-byte array.
                                byte[] temp = ByteUtil.copy(content);
                                content = new byte[temp.length + contentLength];
                                System.arraycopy(temp, 0, content, 0, temp.length);
                                System.arraycopy(encoded, offset, content, temp.length, contentLength);
                            }

                            offset += contentLength;
                        }
                        else
                            break;
                    }

                    // Whatever stopped the loop, the outer value is marked complete and its end
                    // offset is returned, so any unread bytes inside it are passed over.
                    complete = true;
                    return lastOffset;
                }
                else {
                    // Primitive value already present in full: it is copied or streamed in one
                    // step and then goes on to skipEndOfContents.
                    if (buffer != null)
                        buffer.write(encoded, offset, contentLength);
                    else
                        this.content = ByteUtil.copyRange(encoded, offset, contentLength);

                    offset += contentLength;
                }
            }
            else if (headerRead && buffer != null) {
                int sz =
                    Math.min(contentLength - this.bufferedCount,
                             encoded.length - offset);
                buffer.write(encoded, offset, sz);
                offset += sz;
                this.bufferedCount += sz;

                // Returning early leaves the value incomplete, so the caller must supply more
                // bytes.
                if (this.bufferedCount < contentLength)
                    return offset;
            }
            else
                return offset;
        }
        else {
            // Indefinite-length path: inner chunks are read one after another until readHeader
            // marks the value complete.
            while (!complete) {
                headerRead = false;

                int length2 = readHeader(encoded, offset);
                // readHeader may clear indefinite; it is restored so the next call resumes
                // on this path.
                indefinite = true;

                if (complete)
                    break;

                // A partly read header returns the offset before it, so that header is read again
                // once more input arrives.
                if (!headerRead) {
                    headerRead = true;
                    return offset;
                }

                if (complete)
                    break;

                // A chunk is taken only if it ends strictly before the end of the input. A chunk
                // ending exactly at the end returns the current offset and is retried later.
                if (tagByte > 0 && length2 + contentLength < encoded.length) {
                    if (buffer != null)
                        buffer.write(encoded, length2, contentLength);
                    else {
                        byte[] temp = ByteUtil.copy(content);
                        content = new byte[temp.length + contentLength];
                        System.arraycopy(temp, 0, content, 0, temp.length);
                        System.arraycopy(encoded, length2, content, temp.length, contentLength);
                    }

                    // The next inner header starts right after this chunk's content.
                    offset = length2 + contentLength;
                }
                else
                    return offset;
            }
        }

        return skipEndOfContents(encoded, offset);
    }
}
