/*
 * Encodes and decodes a tagged compound value made of two fixed parts and an optional integer
 * part. encode writes the parts into a separate buffer, tags it and emits it as one chunk.
 * decodeContent reads the parts in order and returns the position reached as soon as one of them
 * is not fully decoded.
 */
package LanneTro;

class FilterChain extends CodecBase {
    HeaderBodyCodec firstFilter = new HeaderBodyCodec();
    ByteStreamBase secondFilter = new ByteStreamBase();
    IntCodec optionalFilter = new IntCodec();
    private boolean headerWritten = false;

    public FilterChain() {
        tag = 48;
    }

    @Override
    public void encode(BerCodec outputBuffer) throws PacketException {
        OutputBuffer content = new OutputBuffer();
        this.firstFilter.write(content);
        this.secondFilter.write(content);
        if (this.optionalFilter.isEnabled()) {
            this.optionalFilter.encode(content);
        }
        content.setTag(tag);
        outputBuffer.writeChunk(content.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int firstEnd = this.firstFilter.decode(data, offset);
        if (!this.firstFilter.decoded) {
            return firstEnd;
        }
        int position = this.secondFilter.decode(data, firstEnd);
        if (!this.secondFilter.decoded) {
            return position;
        }
        if (!this.headerWritten) {
            if (position < data.length) {
                // Whether the optional part is present is decided once, from the unsigned byte
                // after the second part; only the value 2 enables it.
                initHeader(data, position);
            } else {
                // With no byte left, headerWritten stays false, so a later call can still make the
                // decision.
                return position;
            }
        }
        if (this.optionalFilter.isEnabled()) {
            position = this.optionalFilter.decode(data, position);
        }
        return finishDecode(data, position);
    }

    private void initHeader(byte[] data, int offset) {
        this.optionalFilter.setEnabled(unsignedByteAt(data, offset) == 2);
        this.headerWritten = true;
    }
}
