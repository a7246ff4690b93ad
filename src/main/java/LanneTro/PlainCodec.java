/*
 * Encodes and decodes a BER SEQUENCE with tag 48 of three components in fixed order, wrapping them
 * in a sub-codec when encoding. When decoding, each component starts where the previous one ended.
 * Decoding returns early at the first component not fully decoded, so finishDecode runs only after
 * all three succeed.
 */
package LanneTro;

class PlainCodec extends Asn1Type {
    AttributeSetParser headerCodec;
    AlgorithmParser bodyCodec;
    KeyWritable trailerCodec;

    public PlainCodec() {
        headerCodec = new AttributeSetParser();
        bodyCodec = new AlgorithmParser();
        trailerCodec = new KeyWritable();
        tag = 48;
    }

    @Override
    public void encode(BerCodec codec) throws DriverException {
        BerCodec sub = new BerCodec();
        headerCodec.encode(sub);
        bodyCodec.encodeTo(sub);
        trailerCodec.writeTo(sub);
        sub.setTag(tag);
        codec.appendData(sub.encode());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = offset;

        pos = headerCodec.decode(data, offset);
        if (!headerCodec.decoded)
            return pos;
        pos = bodyCodec.decode(data, pos);
        if (!bodyCodec.decoded)
            return pos;
        pos = trailerCodec.decode(data, pos);
        if (!trailerCodec.decoded)
            return pos;
        return finishDecode(data, pos);
    }
}
