package LanneTro;

/**
 *  Encodes and decodes a content type identifier with its content.
 */
class ContentInfoEncoder extends AbstractEncoder {

    @Override
    public void encodeTo(DerEncoder buf)
        throws SshException {
        DerEncoder newBuf = new DerEncoder ();

        // The header is written before the content, matching the order decodeValue reads them.
        this.header.encodeTo (newBuf);
        this.content.encodeTo (newBuf);

        // Write out the sequence if appropriate.
        newBuf.setTag(this.expectedTag);
        buf.writeEncoded(newBuf.buildEncoded());
    } // end encodeTo()

    /**
     * Decode the value.
     */
    @Override
    protected int decodeContent (byte[] buf, int sInx) {
        int eInx;

        // Parse out the header.
        eInx = this.header.decode (buf, sInx);

        // An invalid header returns its end index without parsing the content.
        if (! this.header.complete) { return(eInx); }

        // Success, now attempt to parse the content according to the header
        // object identifier.
        if (this.header.oid.equals("1.2.840.113549.1.9.22.1")) {
            // Content is decoded as a certificate only for this identifier.
            eInx = this.content.decode(buf, eInx, new OctetStringValue());

            if (! this.content.complete) { return(eInx); }
        } else
            throw new SshException(224, "Unrecognized Content-Type object identifier " +
                this.header.oid);

        return(finishDecode(buf, eInx));
    } // end decodeValue()

    public ContentInfoEncoder() {
        super();

        // Tag of a SEQUENCE.
        this.expectedTag = 48;
    } // end ContentInfoEncoder()

    ObjectIdentifier3 header = new ObjectIdentifier3();

    /**
     * 160 (0xA0) is the context-specific constructed tag [0].
     */
    ContentInfoHolder content = new ContentInfoHolder(160);
} // end ContentInfoEncoder
