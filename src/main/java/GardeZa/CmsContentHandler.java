/*
 * Encodes and decodes a tag-48 structure made of a content-type node, a tag-160 element whose
 * decoder is chosen by the content-type identifier, and an optional element tagged 49. Decoding
 * returns the position reached as soon as a part is still incomplete, and only a finished parse
 * goes on to skipEoc.
 */
package GardeZa;

class CmsContentHandler extends AbstractSequence2 {
    CompatibilityNode contentInfo = new CompatibilityNode();
    ContextTaggedElement digest = new ContextTaggedElement(160);
    OptionalElement encryption = new OptionalElement();
    private boolean initialized = false;

    public CmsContentHandler() {
        this.expectedTag = 48;
    }

    @Override
    public void encodeTo(BerBuffer pCodec) throws ErrorUtil {
        BerBuffer seq = new BerBuffer();
        this.contentInfo.encodeTo(seq);
        this.digest.encodeTo(seq);
        if (this.encryption.isPresent()) {
            // The optional element is always written with tag 49, which is the byte detectPadding
            // looks for when decoding.
            this.encryption.setTag(49);
            this.encryption.encodeTo(seq);
        }

        seq.setTag(this.expectedTag);
        pCodec.appendBytes(seq.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] bytes, int position) {
        int p = this.contentInfo.decodeFrom(bytes, position);
        if (!this.contentInfo.complete) {
            return p;
        } else {
            Object codec = null;
            if (this.contentInfo.oid.equals("1.2.840.113549.1.12.10.1.2")) {
                p = this.digest.decodeWith(bytes, p, new DerivedValue());
                if (!this.digest.complete) {
                    return p;
                }
            } else if (this.contentInfo.oid.equals("1.2.840.113549.1.12.10.1.3")) {
                p = this.digest.decodeWith(bytes, p, new ObjectIdentifier4());
                if (!this.digest.complete) {
                    return p;
                }
            } else {
                // Only the two identifiers above are accepted; any other aborts decoding with
                // error 224.
                throw new ErrorUtil(224, "Unrecognized Content-Type object identifier " + this.contentInfo.oid);
            }

            if (p < bytes.length) {
                // Presence is decided only once per instance, so a reused handler keeps its first
                // decision.
                if (!this.initialized) {
                    this.detectPadding(bytes, p);
                }

                if (this.encryption.isPresent()) {
                    p = this.encryption.decodeFrom(bytes, p);
                }
            }

            return this.skipEoc(bytes, p);
        }
    }

    private void detectPadding(byte[] buf, int p) {
        // The byte at p is read as a tag, and 49 marks the optional element as present.
        if (readUnsigned(buf, p) == 49) {
            this.encryption.setPresent(true);
        } else {
            this.encryption.setPresent(false);
        }

        this.initialized = true;
    }
}
