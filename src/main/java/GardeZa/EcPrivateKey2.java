/*
 * Decodes a BER-encoded EC private key into its private value, curve parameters and public point,
 * then hands them to importKey. decodeKey reads a version and the private octets, then up to two
 * optional context-tagged elements. Tag 0 carries the curve, either as an OID or as explicit
 * parameters that decodeEcParameters rebuilds into an ECParameterSpec; tag 1 carries the public
 * point.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcPrivateKey2 extends EcKeyBase {
    protected EcPrivateKey2() {
    }

    public EcPrivateKey2(byte[] encoded, String providerName) {
        decodeKey(encoded, providerName, null);
    }

    /**
     * Reads, in order: a version, the field element (an OID then the prime), the curve element (a,
     * b and an optional seed), the encoded base point, the order, and an optional cofactor that
     * defaults to 1.
     */
    protected static ECParameterSpec decodeEcParameters(byte[] ecParams) {
        ECParameterSpec curveSpec = null;
        BigInteger prime;

        BerBuffer ecParamsSeq = new BerBuffer(ecParams);
        ecParamsSeq.readInt();

        BerBuffer fieldIdSeq = new BerBuffer(ecParamsSeq.readContentBytes());
        fieldIdSeq.readOidArray();
        prime = new BigInteger(1, fieldIdSeq.readContentBytes());
        ECFieldFp fieldf = new ECFieldFp(prime);

        BerBuffer curveSeq = new BerBuffer(ecParamsSeq.readContentBytes());
        BigInteger curveA = new BigInteger(1, curveSeq.readContentBytes());
        BigInteger curveB = new BigInteger(1, curveSeq.readContentBytes());
        byte[] seed = null;
        if (!curveSeq.isEnd()) {
            seed = curveSeq.readOctetsChecked();
        }

        EllipticCurve curve = new EllipticCurve(fieldf, curveA, curveB, seed);
        byte[] point = ecParamsSeq.readContentBytes();
        // After its first byte, the base point is split into two equal halves; a 65-byte point
        // gives 32-byte x and y.
        int keyLength = (point.length - 1) / 2;
        byte[] keyX = new byte[keyLength];
        byte[] keyY = new byte[keyLength];
        TableMetadataBase.decodePoint(point, keyX, keyY);

        ECPoint g = new ECPoint(new BigInteger(1, keyX), new BigInteger(1, keyY));
        BigInteger order = new BigInteger(1, ecParamsSeq.readContentBytes());
        int cofactor = 1;
        if (!ecParamsSeq.isEnd()) {
            cofactor = ecParamsSeq.readInt();
        }

        curveSpec = new ECParameterSpec(curve, g, order, cofactor);
        return curveSpec;
    }

    protected void decodeKey(byte[] data, String providerName, String curveName) {
        BerBuffer privateKeySeq = new BerBuffer(data);

        // A failure reading either the version or the private value is reported with the
        // password-incorrect message.
        try {
            privateKeySeq.trimToValue();
            privateKeySeq.readInt();
        } catch (Exception ex) {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        try {
            privateValue = new BigInteger(1, privateKeySeq.readContentBytes());
        } catch (Exception ex) {
            throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
        }

        byte[] optionalPrims = null;

        if (!privateKeySeq.isEnd()) {
            optionalPrims = privateKeySeq.readContentBytes();
        }

        // Curve parameters
        if (optionalPrims != null) {
            // The tag must have the constructed bit 0x20 set and a tag number of 0 for curve
            // parameters or 1 for the public key.
            if (((privateKeySeq.getTagByte() & 0x20) == 32) && ((privateKeySeq.getTagByte() & 0xf) == 0)) {
                BerBuffer params = new BerBuffer(optionalPrims);
                // A first byte with bit 0x10 set marks an explicit parameter sequence, whose curve
                // name is looked up from its encoding; otherwise the element is a curve OID.
                if ((params.peekByte() & 0x10) == 16) {
                
                    curveSpec = decodeEcParameters(params.readContentBytes());
                    curveName = TableMetadataBase.oidOfCurve(EcKeyBase.encodeCurveParams(curveSpec));
                
                } else {
                    curveName = params.readOidString();
                    curveSpec = getCurveSpec(curveName);
                }
                
                // The next element is read so the public-key check below sees it; if tag 0 was
                // absent, the first optional element reaches that check unchanged.
                if (!privateKeySeq.isEnd()) {
                    optionalPrims = privateKeySeq.readContentBytes();
                }
            }
        }

        // Public key
        if (optionalPrims != null) {
            if (((privateKeySeq.getTagByte() & 0x20) == 32) && ((privateKeySeq.getTagByte() & 0xf) == 1)) {
                BerBuffer pubKeyBlob = new BerBuffer(optionalPrims);
                byte[] point = pubKeyBlob.readOctetsChecked();
                publicPoint = decodePoint(point, curveName);
            }
        }

        importKey(providerName);
    }
}
