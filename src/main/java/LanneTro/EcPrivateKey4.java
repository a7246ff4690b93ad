/*
 * Decodes a DER private EC key in this order: a version, the private scalar, an optional [0]
 * element and an optional [1] element. The [0] element holds either explicit curve parameters or a
 * curve OID; the [1] element holds the public point. parseParameters rebuilds an ECParameterSpec
 * from explicit parameters. decodeKey fills privateValue, curveSpec and publicPoint, and buildKeys
 * runs last, once these are set.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcPrivateKey4 extends EcKeyBase {

    protected EcPrivateKey4() {
    }

    public EcPrivateKey4(byte[] encoded, String curveName) {
        decodeKey(encoded, curveName, null);
    }

    protected static ECParameterSpec parseParameters(byte[] params) {
        AsnCodec top = new AsnCodec(params);
        top.readInt(); // version
        AsnCodec fieldAndCurve = new AsnCodec(top.readContent());
        fieldAndCurve.readOid(); // field type (prime)
        BigInteger prime = new BigInteger(1, fieldAndCurve.readContent());
        ECFieldFp curveField = new ECFieldFp(prime);
        AsnCodec curveCodec = new AsnCodec(top.readContent());
        BigInteger ca = new BigInteger(1, curveCodec.readContent());
        BigInteger cb = new BigInteger(1, curveCodec.readContent());
        byte[] cs = null;
        if (!curveCodec.isAtEnd()) {
            cs = curveCodec.readBitString();
        }
        EllipticCurve curve = new EllipticCurve(curveField, ca, cb, cs);
        byte[] pointBuf = top.readContent();
        // The base point is uncompressed: one prefix byte, then x and y of equal length. A 65-byte
        // point gives halfLen = (65-1)/2 = 32 bytes per coordinate.
        int halfLen = (pointBuf.length - 1) / 2;
        byte[] xs = new byte[halfLen];
        byte[] ys = new byte[halfLen];
        EcEngine.decodeUncompressedPoint(pointBuf, xs, ys);
        ECPoint g = new ECPoint(new BigInteger(1, xs), new BigInteger(1, ys));
        BigInteger order = new BigInteger(1, top.readContent());
        // The cofactor defaults to 1 when the optional trailing integer is absent.
        int cofactor = 1;
        if (!top.isAtEnd()) {
            cofactor = top.readInt();
        }
        return new ECParameterSpec(curve, g, order, cofactor);
    }

    protected void decodeKey(byte[] encoded, String mpisBase, String curveName) {
        AsnCodec codec = new AsnCodec(encoded);
        // Failures on the outer element, the version or the private value below are all reported
        // as error 280 with the wrong-password message.
        try {
            codec.trimToElement();
            codec.readInt();
        } catch (Exception e) {
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        try {
            privateValue = new BigInteger(1, codec.readContent());
        } catch (Exception e) {
            throw new PgpException(280, "Error decoding key: password was incorrect.");
        }
        byte[] param = null;
        if (!codec.isAtEnd()) {
            param = codec.readContent();
        }

        // getTag() refers to the element just read. Bit 0x20 set with low bits 0 matches a
        // constructed [0] tag such as 0xA0.
        if ((param != null) && ((codec.getTag() & 0x20) == 0x20)) { //ContextSpecific
            if ((codec.getTag() & 0x0F) == 0) {
                AsnCodec oidCodec = new AsnCodec(param);
                // A SEQUENCE tag (0x30) has bit 0x10 set and an OID tag (0x06) does not, so this
                // test chooses explicit parameters over a named curve.
                if ((oidCodec.peekByte() & 0x10) == 0x10) {
                    curveSpec = parseParameters(oidCodec.readContent());
                    curveName = EcEngine.curveOid(curveId(curveSpec));
                } else {
                    curveName = oidCodec.readOidString();
                    curveSpec = lookupCurveSpec(curveName);
                }
                // After a [0] element the next element is read so that the check below can see a
                // [1]. If [0] was absent, the first element is tested there directly. If nothing
                // follows [0], the tag stays [0] and the public point is skipped.
                if (!codec.isAtEnd()) {
                    param = codec.readContent();
                }
            }
        }
        if ((param != null) && ((codec.getTag() & 0x20) == 0x20)) { //ContextSpecific
            if ((codec.getTag() & 0x0F) == 1) {
                AsnCodec pubCodec = new AsnCodec(param);
                byte[] pk = pubCodec.readBitString();
                publicPoint = decodePoint(pk, curveName);
            }
        }
        buildKeys(mpisBase);
    }

}
