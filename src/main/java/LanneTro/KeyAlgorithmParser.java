/*
 * Reads and writes a DER SEQUENCE (tag 48) holding an object identifier followed by optional
 * parameters. The delegate's allow-empty flag acts as the parameters-present switch: onHeader
 * clears it, and encodeTo and readContent then skip the delegate. readContent returns early while
 * a part is incomplete, so a later call can resume.
 */
package LanneTro;

class KeyAlgorithmParser extends Asn1Object {
    ObjectIdentifier parser = new ObjectIdentifier();
    public Asn1Object delegate = new Asn1Object();
    private boolean parsed = false;

    public KeyAlgorithmParser() {
        this.tag = 48;
        this.delegate.setCheckTag(false);
        this.delegate.setAllowEmpty(true);
    }

    @Override
    public void encodeTo(FieldWriter ob) throws ServiceException {
        FieldWriter buf = new FieldWriter();
        this.parser.encodeTo(buf);
        if (this.delegate.isAllowEmpty()) {
            this.delegate.encodeTo(buf);
        }

        buf.setTagByte(this.tag);
        ob.append(buf.buildEncoding());
    }

    @Override
    protected int readContent(byte[] sequence, int i) {
        i = this.parser.readNext(sequence, i);
        // With indefinite length, two bytes must remain after the identifier so onHeader can check
        // for an end-of-contents pair.
        if (this.parser.complete && (!this.indefinite || i + 1 < sequence.length)) {
            if (!this.parsed) {
                this.onHeader(this.parser.headerLength + this.parser.length, sequence, i);
            }

            if (this.delegate.isAllowEmpty()) {
                // One identifier switches the delegate to KeyDerivationParams; the instanceof
                // check stops a resumed decode from replacing it again.
                if (this.parser.value.equals("1.2.840.113549.1.1.10") && !(this.delegate instanceof KeyDerivationParams)) {
                    this.delegate = new KeyDerivationParams();
                }

                i = this.delegate.readNext(sequence, i);
                if (!this.delegate.complete) {
                    return i;
                }

                this.delegate.adoptTag();
            }

            return this.skipEndOfContents(sequence, i);
        } else {
            return i;
        }
    }

    protected void onHeader(int contentLength, byte[] sequence, int i) {
        if (this.indefinite) {
            if (this.unsignedByte(sequence, i) == 0 && this.unsignedByte(sequence, i + 1) == 0) {
                this.delegate.setAllowEmpty(false);
            }
        } else if (contentLength >= this.length) {
            this.delegate.setAllowEmpty(false);
        }

        this.parsed = true;
    }
}
