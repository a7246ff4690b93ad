/*
 * Holds a string encoded under tag 19: encodeTo writes the value's bytes with that tag, and
 * onComplete replaces the value with the decoded content bytes.
 */
package GardeZa;

class PrintableStringValue extends AbstractSequence2 {

    String value = "";

    public PrintableStringValue() {
        expectedTag = 19;
    }

    public PrintableStringValue(String value) {
        expectedTag = 19;
        this.value = value;
    }

    @Override
    public void encodeTo(BerBuffer asnBuffer) throws ErrorUtil {
        asnBuffer.writeBytesWithTag(ByteUtil.toBytes(value), expectedTag);
    }

    @Override
    protected void onComplete() {
        value = ByteUtil.bytesToString(content);
    }
}
