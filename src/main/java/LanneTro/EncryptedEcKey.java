/*
 * Reads and writes elliptic-curve key data in a length-prefixed buffer. The constructor reads a
 * curve name, resolves it to an OID and curve parameters, and decodes the public point before
 * calling initKey with the password. The two static writers emit the same layout of key type,
 * curve name and encoded point.
 */
package LanneTro;

import java.security.interfaces.ECPublicKey;

class EncryptedEcKey extends EcKeyBase2 {

    public EncryptedEcKey(PacketBuffer3 buffer, String password) {
        String oid;
        // Failing to read or map the curve name, or to read or decode the point, gives error 280;
        // lookupCurve sits outside both try blocks, so its errors pass through unchanged.
        try {
            String curve = buffer.readString();
            oid = curveNameToOid(curve);
        } catch (Exception ex) {
            throw new EncodingException2(280, "Error decoding key: password was incorrect.");
        }
        curveParams = lookupCurve(oid);
        try {
            byte[] curvePoints = buffer.readLengthPrefixedBytes();
            publicPoint = decodePoint(curvePoints, oid);
        } catch (Exception ex) {
            throw new EncodingException2(280, "Error decoding key: password was incorrect.");
        }
        initKey(password);
    }

    public static void writeEcdsaPublicKey(ECPublicKey pubKey, PacketBuffer3 buffer) {
        if (pubKey == null || buffer == null)
            return;
        int curve = curveId(pubKey.getParams());
        String curveName = EcCryptoKey.curveIdToOid(curve);
        curveName = oidToCurveName(curveName);
        // For a curve name N the type string is ecdsa-sha2-N, and N is then written again on its
        // own before the point.
        buffer.writeString("ecdsa-sha2-" + curveName);
        buffer.writeString(curveName);
        buffer.writeLengthPrefixed(encodePoint(CryptoUtils.toUnsignedBytes(pubKey.getW().getAffineX()), CryptoUtils.toUnsignedBytes(pubKey.getW().getAffineY()), curve));
    }

    public static void writeEcdsaParams(CryptoParams2 params, PacketBuffer3 buffer) {
        if (params == null || buffer == null)
            return;
        // Here params.length is used as the curve id. keyB and keyC hold the point X and Y.
        String curveName = EcCryptoKey.curveIdToOid(params.length);
        curveName = oidToCurveName(curveName);
        buffer.writeString("ecdsa-sha2-" + curveName);
        buffer.writeString(curveName);
        buffer.writeLengthPrefixed(encodePoint(params.keyB, params.keyC, params.length));
    }
}
