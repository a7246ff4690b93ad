/*
 * Carries raw INTEGER content bytes, read back as a non-negative BigInteger and written out
 * unchanged under the INTEGER tag.
 */
package GardeZa;

import java.math.BigInteger;

class DhParameters extends AbstractSequence2 {
    public BigInteger toBigInteger() {
        return new BigInteger(1, content);
    }

    public DhParameters() {
        // ASN.1 INTEGER tag
        expectedTag = 2;
    }

    @Override
    public void encodeTo(BerBuffer encoder) throws ErrorUtil {
        encoder.writeRawWithTag(content, expectedTag);
    }

}
