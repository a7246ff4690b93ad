/*
 * Explicitly tagged ASN.1 wrapper (default tag 160) around one inner value. Encoding nests the
 * delegate's encoding under this tag. Decoding runs the base decode for the outer tag and then the
 * delegate.
 */
package GardeZa;

class TaggedCodec extends AsnDecoder {
    AsnDecoder delegate = null;

    public TaggedCodec() {
        this.expectedTag = 160;
    }

    public TaggedCodec(int tag) {
        this.expectedTag = tag;
    }

    @Override
    public void encodeTo(DerBuffer _o) throws ProtocolException {
        DerBuffer _inner = new DerBuffer();
        // A delegate must be set before encoding.
        delegate.encodeTo(_inner);


        _inner.setEncodeTag(this.expectedTag);
        _o.appendData(_inner.buildEncoding());
    }

    @Override
    public int decodeFrom(final byte[] buf, int offset) throws ProtocolException {
        // decodeFrom returns at once when already complete. Without a delegate, it decodes into a
        // plain AsnDecoder.
        if (complete) {
            return offset;
        }

        offset = super.decodeFrom(buf, offset);

        // try and decode the inner tag.
        if (delegate == null) {
            delegate = new AsnDecoder();
        }

        offset = delegate.decodeFrom(buf, offset);
        if (!delegate.complete) {
            return offset;
        }

        return skipEndOfContents(buf, offset);
    }

    public int decodeWith(final byte[] buf, int offset, AsnDecoder handler) throws ProtocolException {
        offset = super.decodeFrom(buf, offset);

        // try and decode the inner tag.
        if (delegate == null) {
            // The handler is used only when no delegate exists yet. A delegate from an earlier
            // call is kept and the handler is ignored.
            delegate = handler;
        }

        offset = delegate.decodeFrom(buf, offset);
        if (!delegate.complete) {
            return offset;
        }

        return skipEndOfContents(buf, offset);
    }

    @Override
    protected int decodeContent(final byte[] buf, int offset) {
        // The delegate parses the content in decodeFrom, so this step consumes nothing.
        return offset;
    }
}
