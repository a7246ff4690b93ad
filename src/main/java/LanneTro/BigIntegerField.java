/*
 * Holds ASN.1 INTEGER content bytes under tag 2. It reads them back as an unsigned BigInteger and
 * writes them out tagged, unchanged.
 */
package LanneTro;

import java.math.BigInteger;

class BigIntegerField extends Asn1Object {
    public BigInteger asBigInteger() {
        return new BigInteger(1, content);
    }
    
    public BigIntegerField() {
        tag = 2;  // ASN.1 INTEGER universal tag
    }
    
    @Override
    public void encodeTo(FieldWriter outBuffer) throws ServiceException {
        outBuffer.writeTaggedBytes(content, tag);
    }
}
