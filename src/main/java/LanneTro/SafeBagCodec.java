package LanneTro;

// Bag identifier, bag value and an optional attribute set.
class SafeBagCodec extends AbstractEncoder {
    DecryptorBase decryptor = new DecryptorBase();
    ContentInfoHolder contentHolder = new ContentInfoHolder(160);
    Pkcs12AttrSetType attrSets = new Pkcs12AttrSetType();
    private boolean processed = false;

    public SafeBagCodec() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder dest) throws SshException {
        DerEncoder temp = new DerEncoder();

        decryptor.encode(temp);
        contentHolder.encode(temp);
        if (attrSets.isPresent()) {
          attrSets.setTag(49);
          attrSets.encode(temp);
        }
        temp.setTag(expectedTag);
        dest.writeRawBytes(temp.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] src, int pos) {
        pos = decryptor.decode(src, pos);
        if (!decryptor.complete) {
            return pos;
        }
        // The identifier selects the bag type; an unknown identifier throws.
        if (decryptor.oid.equals("1.2.840.113549.1.12.10.1.2")) {
            pos = contentHolder.decode(src, pos, new DigestInfo());
            if (! (contentHolder.complete)) {
                return pos;
            }
        }
        else if (decryptor.oid.equals("1.2.840.113549.1.12.10.1.3")) {
            pos = contentHolder.decode(src, pos, new ContentInfoEncoder());
            if (! (contentHolder.complete)) {
                return pos;
            }
        }
        else {
            throw new SshException(224,
                "Unrecognized Content-Type object identifier " + decryptor.oid);
        }
        // Attributes are optional and are checked only when bytes remain. Presence is decided
        // once, by whether the next tag is 49 (SET).
        if (pos < src.length) {
            if (!processed) {
                this.readAttrSetFlag(src, pos);
            }
            if (attrSets.isPresent()) {
                pos = attrSets.decode(src, pos);
            }
        }
        return finishDecode(src, pos);
    }

    private void readAttrSetFlag(byte[] buf, int offset) {
        if (peekTag(buf, offset) == 49) {
            attrSets.setPresent(true);
        }
        else {
            attrSets.setPresent(false);
        }
        this.processed = true;
    }
}
