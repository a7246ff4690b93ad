package GardeZa;

import java.math.BigInteger;

/**
 * ECDSA key of a PuTTY key file: the public packet holds the curve name and the encoded point, the
 * private packet the private value.
 */
class EcSshKeyParams extends EcKeyBase {

    public EcSshKeyParams(PacketBuffer2 publicParams, PacketBuffer2 privateParams, String password) {
        try {
            String oid = curveNameToOid(publicParams.readString());
            curveSpec = getCurveSpec(oid);
            publicPoint = decodePoint(publicParams.readLengthPrefixed(), oid);
            // Signum 1 reads the bytes as an unsigned value.
            privateValue = new BigInteger(1, privateParams.readLengthPrefixed());
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }
        importKey(password);
    }
}
