/*
 * Wraps a byte array as an element with tag 3, which both constructors set, and encodes it through
 * the codec's checked bit-string writer.
 */
package LanneTro;

/**
 * BIT STRING element (tag 3).
 */
class KeyWritable extends Asn1Type {

    public KeyWritable() {
        super();
        this.tag = 3;
    }

    public KeyWritable(byte[] data) {
        super();
        this.tag = 3;
        this.content = data;
    }

    @Override
    public void encode(BerCodec codec) throws DriverException {
        codec.writeBitStringChecked(this.content, this.tag);
    }

}
