package GardeZa;

/**
 * An INTEGER (tag 2) held as its big-endian bytes, such as a certificate serial number: the value
 * set before encoding is what gets written, and decoding sets it to the content bytes.
 */
class PrimitiveElement extends AbstractSequence2 {

    byte[] value = new byte[0];

    public PrimitiveElement() {
        expectedTag = 2;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        out.writeIntegerBytesWithTag(value, expectedTag);
    }

    @Override
    protected void onComplete() {
        value = content;
    }
}
