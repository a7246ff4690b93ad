/*
 * Reads two unsigned blobs into the exponent and modulus fields, then initialises keys for the
 * named curve. Any read failure is reported as error 280.
 */
package LanneTro;

import java.math.BigInteger;

class DsaPrivateKey2 extends RsaKeyBase {

    public DsaPrivateKey2(PacketBuffer2 input, String curveName) {
        try {
            publicExponent = new BigInteger(1, input.readBlob());
            modulus = new BigInteger(1, input.readBlob());
        } catch (Exception e) {
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        initKeys(curveName);
    }

}
