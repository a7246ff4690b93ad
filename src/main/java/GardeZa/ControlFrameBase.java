package GardeZa;

/**
 * An OCTET STRING: its content bytes are the value.
 */
class ControlFrameBase extends AbstractSequence2 {

    byte[] value = new byte[0];

    public ControlFrameBase() {
        expectedTag = 4;
    }

    public ControlFrameBase(byte[] value) {
        expectedTag = 4;
        this.value = value;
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
