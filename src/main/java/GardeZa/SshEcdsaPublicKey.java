/*
 * Reads and writes the ECDSA public-key blob used by SSH, which holds the curve name followed by
 * the encoded point. The constructor reads these two fields, resolves the curve parameters and
 * then loads the private key text. writePublicKey writes the ecdsa-sha2- key type ahead of the two
 * fields.
 */
package GardeZa;

import java.security.interfaces.ECPublicKey;

class SshEcdsaPublicKey extends EcKeyBase2 {
    /**
     * Reads the curve name first, so the stream must already be past the key-type string that
     * writePublicKey puts in front. Any decode failure raises ProtocolException 280.
     */
    public SshEcdsaPublicKey(ByteStream stream, String privateKey) {
        String curveOid;
        try {
            curveOid = curveNameToOid(stream.readString());
        } catch (Exception e) {
            throw new ProtocolException(280, "Error decoding key: password was incorrect.");
        }
        this.curveParams = getCurveSpec(curveOid);
        try {
            this.publicPoint = decodePoint(stream.readBytes(), curveOid);
        } catch (Exception ex) {
            throw new ProtocolException(280, "Error decoding key: password was incorrect.");
        }
        loadKeyData(privateKey);
    }

    public static void writePublicKey(ECPublicKey pub, ByteStream stream) {
        if (pub == null || stream == null) {
            return;
        }
        int curveId = getCurveId(pub.getParams());
        String curveOid = EcCurveTable.getOid(curveId);
        String curveName = oidToCurveName(curveOid);
        String blobName = "ecdsa-sha2-" + curveName;
        stream.writeString(blobName);
        stream.writeString(curveName);
        byte[] x = toByteArray(pub.getW().getAffineX());
        byte[] y = toByteArray(pub.getW().getAffineY());
        byte[] point = encodePoint(x, y, curveId);
        stream.writeByteArray(point);
    }
}
