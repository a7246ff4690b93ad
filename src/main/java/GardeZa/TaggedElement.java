package GardeZa;

/**
 * Octet string element whose content may come in chunks (constructed or indefinite form). The
 * content is gathered in this object, or written on to a sink when one is given, in which case
 * definite-length content is streamed as it arrives.
 */
class TaggedElement extends AbstractSequence2 {
    ByteSink3 sink = null;
    int writtenCount = 0;

    public TaggedElement() {
        // Tag 4 (OCTET STRING) in both constructors; callers retag it.
        expectedTag = 4;
    }

    public TaggedElement(ByteSink3 sink) {
        expectedTag = 4;
        this.sink = sink;
        this.writtenCount = 0;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        // An empty value is written as a constructed tag (bit 0x20) with indefinite length and no
        // chunks, not as a zero-length primitive.
        if (content.length == 0) {
            out.appendBytes(new byte[] { (byte) (expectedTag | 0x20), (byte) 0x80, 0, 0 });
        } else {
            super.encodeTo(out);
        }
    }

    @Override
    protected int decodeContent(byte[] data, int pos) throws ErrorUtil {
        if (!indefinite) {
            if (headerRead && pos + contentLength <= data.length) {
                // constructed encoding: the content is a sequence of nested chunks
                if ((tagByte & 0x20) == 32) {
                    int end = pos + contentLength;

                    while (!complete && pos < end) {
                        headerRead = false;
                        int next = readHeader(data, pos);
                        if (complete || next > end)
                            break;
                        pos = next;
                        if (!headerRead) {
                            headerRead = true;
                            break;
                        } else if (tagByte > 0 && pos + contentLength <= data.length) {
                            takeChunk(data, pos, contentLength);
                            pos += contentLength;
                        } else
                            break;
                    }

                    // A constructed value always ends at the end of its outer content.
                    complete = true;
                    return end;
                } else {
                    if (sink != null)
                        sink.write(data, pos, contentLength - writtenCount);
                    else
                        content = ByteUtil.copyRange(data, pos, contentLength);
                    pos += contentLength - writtenCount;
                }
            } else if (headerRead && sink != null) {
                // Streaming: write what is there, up to what the content still lacks.
                int n = Math.min(contentLength - writtenCount, data.length - pos);
                sink.write(data, pos, n);
                pos += n;
                writtenCount += n;
                if (writtenCount < contentLength)
                    return pos;
            } else
                return pos;
        } else {
            while (!complete) {
                headerRead = false;
                int next = readHeader(data, pos);
                // readHeader may clear indefinite; it is set again so the next call resumes here.
                indefinite = true;
                if (complete)
                    break;
                if (!headerRead) {
                    headerRead = true;
                    // An incomplete header leaves the offset as it was, to be retried with more data.
                    return pos;
                }
                if (tagByte > 0 && next + contentLength < data.length) {
                    takeChunk(data, next, contentLength);
                    pos = next + contentLength;
                } else
                    return pos;
            }
        }

        return skipEndOfContents(data, pos);
    }

    // One chunk goes to the sink, or is appended to the content.
    private void takeChunk(byte[] data, int pos, int length) {
        if (sink != null) {
            sink.write(data, pos, length);
        } else {
            byte[] old = content;
            content = new byte[old.length + length];
            System.arraycopy(old, 0, content, 0, old.length);
            System.arraycopy(data, pos, content, old.length, length);
        }
    }
}
