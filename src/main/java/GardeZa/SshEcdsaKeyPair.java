package GardeZa;

import java.math.BigInteger;

/**
 * ECDSA key of a PuTTY key file: the public blob holds the curve name and the encoded point, the
 * private blob the private value.
 */
class SshEcdsaKeyPair extends EcKeyBase {

    public SshEcdsaKeyPair(ByteStream publicParams, ByteStream privateParams, String password) {
        try {
            String oid = curveNameToOid(publicParams.readString());
            curveSpec = getCurveSpec(oid);
            publicPoint = decodePoint(publicParams.readBytes(), oid);
            // Signum 1 reads the bytes as an unsigned value.
            privateValue = new BigInteger(1, privateParams.readBytes());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        importKey(password);
    }
}
