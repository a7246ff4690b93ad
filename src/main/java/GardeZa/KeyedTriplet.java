/*
 * Encodes and decodes three ValueDecoder values, in order, inside one element tagged 0x30 by the
 * constructor.
 */
package GardeZa;

class KeyedTriplet extends ByteFilter2 {

    // -- Constructor
    public KeyedTriplet() {
        tag = 0x30;
    }

    // -- Fields
    ValueDecoder first = new ValueDecoder();
    ValueDecoder second = new ValueDecoder();
    ValueDecoder third = new ValueDecoder();

    // -- Methods
    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        // The values go into a scratch writer first, so their whole content can be wrapped under
        // the tag and written out as one encoding.
        ByteWriter3 data = new ByteWriter3();
        this.first.writeTo(data);
        this.second.writeTo(data);
        this.third.writeTo(data);
        data.setTagOverride(tag);
        out.writeRaw(data.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] packet, int _low) {
        _low = first.decodeAt(packet, _low);
        // Decoding stops at the first value that fails to parse and returns the offset reached;
        // finishDecode runs only after all three parse.
        if (!first.parsed) return _low;
        _low = this.second.decodeAt(packet, _low);
        if (!this.second.parsed) return _low;
        _low = this.third.decodeAt(packet, _low);
        if (!this.third.parsed) return _low;
        return finishDecode(packet, _low);
    }
}
