package GardeZa;

/**
 * A BIT STRING (tag 3), as the signature of a certificate: its content bytes, the unused-bits
 * count first, are the value.
 */
class TrailerBlock extends AbstractSequence2 {

    byte[] value = new byte[0];

    public TrailerBlock() {
        expectedTag = 3;
    }

    /** A BIT STRING holding the given bytes, as an EC public key's point. */
    public TrailerBlock(byte[] contents) {
        this();
        value = contents;
        content = contents;
    }

    @Override
    public void encodeTo(BerBuffer out) throws ErrorUtil {
        out.writeBytesWithTag(value, expectedTag);
    }

    @Override
    protected void onComplete() {
        value = content;
    }
}
