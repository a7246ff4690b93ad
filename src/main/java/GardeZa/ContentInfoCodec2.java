/*
 * Encodes and decodes a SEQUENCE (tag 48) of an object identifier, a context-tagged content (160,
 * 0xA0) and an optional attribute SET (49, 0x31). On decoding, the identifier picks how the
 * content is read, and any other identifier throws ProtocolException with code 224. Whether the
 * attribute set is present is learned by peeking at the byte after the content, and the same
 * strict flag then decides whether encoding writes it.
 */
package GardeZa;

class ContentInfoCodec2 extends AsnDecoder {
    ObjectIdentifier3 oidCodec = new ObjectIdentifier3();
    TaggedCodec cipherCodec = new TaggedCodec(160);
    Pkcs12AttrSet flagCodec = new Pkcs12AttrSet();

    private boolean flagSeen;

    public ContentInfoCodec2() {
        flagSeen = false;
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerBuffer out) throws ProtocolException {
        DerBuffer inner = new DerBuffer();
        oidCodec.encodeTo(inner);
        cipherCodec.encodeTo(inner);
        // Attributes are written only when flagged, and their tag is forced to 49 first.
        if (flagCodec.isStrict()) {
            flagCodec.setTag(49);
            flagCodec.encodeTo(inner);
        }
        inner.setEncodeTag(expectedTag);
        out.appendEncoded(inner.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = oidCodec.decodeFrom(data, offset);
        if (!oidCodec.complete) {
            return pos;
        }
        Object unused = null;
        // PKCS#12 shrouded key bag
        if (oidCodec.oid.equals("1.2.840.113549.1.12.10.1.2")) {
            pos = cipherCodec.decodeWith(data, pos, new EmptyVariant());
            if (!cipherCodec.complete) {
                return pos;
            }
        // PKCS#12 certificate bag
        } else if (oidCodec.oid.equals("1.2.840.113549.1.12.10.1.3")) {
            pos = cipherCodec.decodeWith(data, pos, new BerContentInfo());
            if (!cipherCodec.complete) {
                return pos;
            }
        } else {
            throw new ProtocolException(224, "Unrecognized Content-Type object identifier " + oidCodec.oid);
        }
        // Trailing bytes may belong to the attribute set; with none left, the set is skipped.
        if (pos < data.length) {
            if (!flagSeen) {
                readFlag(data, pos);
            }
            if (flagCodec.isStrict()) {
                pos = flagCodec.decodeFrom(data, pos);
            }
        }
        return skipEndOfContents(data, pos);
    }

    /**
     * Marks the set present only when the byte is 49; flagSeen stops this peek from repeating on
     * later calls of this instance.
     */
    private void readFlag(byte[] data, int offset) {
        int ch = readByte(data, offset);
        if (ch == 49) {
            flagCodec.setStrict(true);
        } else {
            flagCodec.setStrict(false);
        }
        flagSeen = true;
    }
}
