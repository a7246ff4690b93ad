/*
 * Reads and writes a DER SEQUENCE (tag 48) of an algorithm identifier followed by optional
 * parameters; decodeContent picks the parameter decoder's class from the identifier. The
 * delegate's present flag stays true until onHeader clears it, and it decides whether parameters
 * are written or read. The parsed flag keeps onHeader to a single run across resumed calls.
 */
package LanneTro;

class SignatureAlgorithmParser extends AbstractEncoder {
    ObjectIdentifier3 parser = new ObjectIdentifier3();
    public AbstractEncoder delegate = new AbstractEncoder();
    private boolean parsed = false;

    public SignatureAlgorithmParser() {
        this.expectedTag = 48;
        // With tag checking off, the generic decoder accepts whatever element follows the
        // identifier.
        this.delegate.setCheckTag(false);
        this.delegate.setPresent(true);
    }

    @Override
    public void encodeTo(DerEncoder ob) throws SshException {
        // Contents go into a separate encoder so they can be tagged as one unit before being
        // appended to ob.
        DerEncoder buf = new DerEncoder();
        this.parser.encodeTo(buf);
        if (this.delegate.isPresent()) {
            this.delegate.encodeTo(buf);
        }

        buf.setTag(this.expectedTag);
        ob.writeRawBytes(buf.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] sequence, int i) {
        i = this.parser.decode(sequence, i);
        // With indefinite length, bytes i and i+1 must exist so onHeader can check for an
        // end-of-contents pair.
        if (this.parser.complete && (!this.indefinite || i + 1 < sequence.length)) {
            if (!this.parsed) {
                this.onHeader(this.parser.headerLength + this.parser.length, sequence, i);
            }

            if (this.delegate.isPresent()) {
                // The parameters' type depends on the algorithm OID; a resumed decode keeps the
                // type chosen before.
                if (this.delegate.getClass() == AbstractEncoder.class) {
                    if (this.parser.oid.equals("1.2.840.113549.1.1.10")) {
                        this.delegate = new TaggedSequence();
                    } else if (this.parser.oid.equals("1.2.840.10045.2.1")) {
                        this.delegate = new ObjectIdentifier3();
                    } else if (this.parser.oid.equals("1.2.840.113549.1.1.7")) {
                        this.delegate = new KeyParamsSequence();
                    } else if (this.parser.oid.equals("1.2.840.113549.1.1.9")) {
                        this.delegate = new OctetStringValue();
                    }
                }

                // Identifiers other than these four keep the generic decoder; an incomplete decode
                // returns here and resumes on the next call.
                i = this.delegate.decode(sequence, i);
                if (!this.delegate.complete) {
                    return i;
                }

                this.delegate.syncTag();
            }

            return this.skipEndOfContents(sequence, i);
        } else {
            return i;
        }
    }

    protected void onHeader(int contentLength, byte[] sequence, int i) {
        // No parameters follow when the end-of-contents marker or the sequence end is reached.
        if (this.indefinite) {
            if (this.unsignedAt(sequence, i) == 0 && this.unsignedAt(sequence, i + 1) == 0) {
                this.delegate.setPresent(false);
            }
        } else if (contentLength >= this.length) {
            // Example: a content length of 11, filled by an identifier of 2 header bytes plus 9
            // content bytes, means there are no parameters.
            this.delegate.setPresent(false);
        }

        this.parsed = true;
    }
}
