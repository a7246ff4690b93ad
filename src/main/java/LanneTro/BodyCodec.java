package LanneTro;

/**
 * RecipientInfos ::= SET OF RecipientInfo, the body of an EnvelopedData (CompositeFilter).
 * Each recipient is decoded as a KeyTransRecipientInfo (PacketSection).
 */
class BodyCodec extends TlvParser {
    public BodyCodec() {
        // 0x31 is the DER tag for a constructed SET.
        expectedTag = 0x31;
    }

    @Override
    public void writeContent(AsnCodec asn) throws EncodingException {
        AsnCodec items = new AsnCodec();
        for (int i = 0; i < this.children.size(); i++) {
            ((Asn1Object2) this.children.get(i)).encodeTo(items);
        }
        items.setTag(expectedTag);
        asn.writeEncoded(items.buildOutput());
    }

    @Override
    protected Asn1Object2 createChild() {
        return new PacketSection();
    }

    public int count() { return getChildCount(); }

    public int getCount() { return getChildCount(); }

    public Asn1Object2 getItem(int index) { return getChild(index); }
}
