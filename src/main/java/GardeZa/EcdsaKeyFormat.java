/*
 * Reads an ECDSA public key from a buffer and writes public keys back in the same layout: an
 * "ecdsa-sha2-" prefixed type string, the curve name, then a length-prefixed uncompressed point.
 * The constructor reads the curve name and maps it to an OID. It then looks up the curve spec,
 * decodes the point for that OID and imports with the passphrase. The two writers do the same job
 * from a JCA ECPublicKey or from EccKeyParams.
 */
package GardeZa;

import java.security.interfaces.ECPublicKey;

/**
 * Reads and writes ECDSA keys.
 */
class EcdsaKeyFormat extends EcKeyBase {

    public EcdsaKeyFormat(AbstractByteBuffer reader, String pass) {
        String oid = null;
        try {
            // Any failure while reading or mapping the curve name is reported as error 280, the
            // same as a failed point decode.
            oid = curveNameToOid(reader.readString());
        } catch (Exception e) {
            throw new ErrorUtil(280,
                    "Error decoding key: password was incorrect.");
        }

        curveSpec = getCurveSpec(oid);

        try {
            publicPoint = decodePoint(reader.readLengthPrefixedBytes(), oid);
        } catch (Exception e) {
            throw new ErrorUtil(280,
                    "Error decoding key: password was incorrect.");
        }

        importKey(pass);
    }

    public static void writePublicKey(ECPublicKey key, AbstractByteBuffer writer) {
        if (key != null && writer != null) {
            int curve = encodeCurveParams(key.getParams());
            String name = oidToCurveName(TableMetadataBase.oidOfCurve(curve));
            writer.writeString("ecdsa-sha2-" + name);
            writer.writeString(name);
            writer.writeLengthPrefixed(encodeUncompressedPoint(toUnsignedBytes(key.getW().getAffineX()), toUnsignedBytes(key.getW().getAffineY()), curve));
        }
    }

    public static void writeEcdsaKey(EccKeyParams key, AbstractByteBuffer writer) {
        if (key != null && writer != null) {
            String name = oidToCurveName(TableMetadataBase.oidOfCurve(key.curveId));
            writer.writeString("ecdsa-sha2-" + name);
            writer.writeString(name);
            writer.writeLengthPrefixed(encodeUncompressedPoint(key.publicX, key.publicY, key.curveId));
        }
    }
}
