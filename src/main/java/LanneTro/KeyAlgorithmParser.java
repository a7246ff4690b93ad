package LanneTro;

/**
 * Decodes and encodes an algorithm identifier SEQUENCE holding an OID and optional parameters.
 */
class KeyAlgorithmParser extends Asn1Object {
    ObjectIdentifier parser = new ObjectIdentifier();
    public Asn1Object delegate = new Asn1Object();
    private boolean parsed = false;

    public KeyAlgorithmParser() {
        this.tag = 48;
        this.delegate.setRequired(false);
        this.delegate.setPresent(true);
    }

    @Override
    public void encodeTo(FieldWriter ob) throws ServiceException {
        FieldWriter buf = new FieldWriter();
        this.parser.encodeTo(buf);
        if (this.delegate.isPresent()) {
            this.delegate.encodeTo(buf);
        }

        buf.setTagByte(this.tag);
        ob.append(buf.buildEncoding());
    }

    @Override
    protected int readContent(byte[] sequence, int i) {
        i = this.parser.decode(sequence, i);
        // In indefinite-length form, two bytes must remain after the OID before decoding
        // continues.
        if (this.parser.complete && (!this.indefiniteLength || i + 1 < sequence.length)) {
            if (!this.parsed) {
                this.onHeader(this.parser.headerLength + this.parser.length, sequence, i);
            }

            if (this.delegate.isPresent()) {
                // Only this OID changes the parameter type; all others decode as a generic object.
                if (this.parser.value.equals("1.2.840.113549.1.1.10")) {
                    this.delegate = new ByteAccumulator();
                }

                i = this.delegate.decode(sequence, i);
                // Returns the current position so decoding can resume once more data arrives.
                if (!this.delegate.complete) {
                    return i;
                }

                this.delegate.finishDecoding();
            }

            return this.skipToEnd(sequence, i);
        } else {
            return i;
        }
    }

    /**
     * Parameters are absent at an end-of-contents pair or when the OID fills a definite length.
     */
    protected void onHeader(int contentLength, byte[] sequence, int i) {
        if (this.indefiniteLength) {
            if (this.byteAt(sequence, i) == 0 && this.byteAt(sequence, i + 1) == 0) {
                this.delegate.setPresent(false);
            }
        } else if (contentLength >= this.length) {
            this.delegate.setPresent(false);
        }

        this.parsed = true;
    }
}
