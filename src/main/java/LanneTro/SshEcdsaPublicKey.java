package LanneTro;

import java.security.interfaces.ECPublicKey;

/**
 * ECDSA public key of an SSH public key blob: the curve name and then the encoded point, read
 * after the "ecdsa-sha2-" name.
 */
class SshEcdsaPublicKey extends EcKeyBase {

    public SshEcdsaPublicKey(PacketBuffer2 buffer, String password) {
        try {
            String curveOid = curveNameToOid(buffer.readString());
            curveSpec = lookupCurveSpec(curveOid);
            publicPoint = decodePoint(buffer.readBlob(), curveOid);
        } catch (Exception ex) {
            // Any read failure is reported as a wrong password.
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        buildKeys(password);
    }

    /**
     * Writes "ecdsa-sha2-" plus the curve name, then the curve name, then the encoded point. Does
     * nothing if either argument is null.
     */
    public static void write(ECPublicKey pubKey, PacketBuffer2 buffer) {
        if (pubKey == null || buffer == null)
            return;
        int curve = curveId(pubKey.getParams());
        String curveName = oidToCurveName(indexToOid(curve));
        buffer.writeString("ecdsa-sha2-" + curveName);
        buffer.writeString(curveName);
        buffer.writeBlob(encodePoint(toUnsignedBytes(pubKey.getW().getAffineX()), toUnsignedBytes(pubKey.getW().getAffineY()), curve));
    }
}
