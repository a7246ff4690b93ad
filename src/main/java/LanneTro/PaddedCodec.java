/*
 * Encodes and decodes a BER SEQUENCE with tag 48, made of three required components followed by an
 * optional one tagged 160. Decoding walks the components in order, each decode returning the next
 * offset. It stops early at the first component whose decoded flag stays false.
 */
package LanneTro;

class PaddedCodec extends Asn1Type {
    DefaultSession startCodec;
    LengthField lengthCodec;
    ParamTemplateBase crcCodec;

    AttributeBase padCodec;
    private boolean paddingSeen;

    public PaddedCodec() {
        startCodec = new DefaultSession();
        lengthCodec = new LengthField();
        crcCodec = new ParamTemplateBase();
        padCodec = new AttributeBase();
        paddingSeen = false;
        tag = 48;
        // The optional component starts absent; decoding marks it present only when a 160 tag
        // follows the required parts.
        padCodec.setPresent(false);
        padCodec.tag = 160;
    }

    @Override
    public void encode(BerCodec codec) throws DriverException {
        BerCodec sub = new BerCodec();
        startCodec.writeTo(sub);
        lengthCodec.writeTo(sub);
        crcCodec.writeTo(sub);
        if (padCodec.isPresent()) {
            padCodec.setExplicitTag(160);
            padCodec.writeTo(sub);
        }
        sub.setTag(tag);
        codec.appendData(sub.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // end marks where this SEQUENCE's content stops; reaching it after the third component
        // means the optional part is absent.
        int end = offset + contentLength;

        int pos = startCodec.decode(data, offset);
        if (!startCodec.decoded)
            return pos;

        pos = lengthCodec.decode(data, pos);
        if (!lengthCodec.decoded)
            return pos;

        pos = crcCodec.decode(data, pos);
        if (!crcCodec.decoded)
            return pos;

        if (pos == end) {
            // no tail
            return finishDecode(data, pos);
        }
        if (!paddingSeen) {
            // Returning here leaves paddingSeen false, so a later call with more bytes peeks at
            // the tag again.
            if (pos >= data.length)
                return pos;
            detectPadding(data, pos);
        }
        if (padCodec.isPresent())
            pos = padCodec.decode(data, pos);
        return finishDecode(data, pos);
    }

    private void detectPadding(byte[] data, int offset) {
        int tag = peekTag(data, offset);
        if (tag == 160)
            padCodec.setPresent(true);
        paddingSeen = true;
    }
}
