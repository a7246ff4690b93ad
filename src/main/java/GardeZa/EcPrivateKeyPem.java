/*
 * Parses a DER-encoded elliptic-curve private key into the inherited private value, curve
 * parameters and optional public point, then calls loadKeyData. parseEncryptedKey walks the outer
 * sequence: version, private scalar, an optional [0] element, and an optional [1] public point.
 * The [0] element holds either a curve OID or explicit parameters. Explicit parameters are decoded
 * by parseCurveParams and matched to a known curve to get an OID.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

class EcPrivateKeyPem extends EcKeyBase2 {
    protected EcPrivateKeyPem() {
    }
    
    public EcPrivateKeyPem(byte[] encoded, String curveName) {
        parseEncryptedKey(encoded, curveName, null);
    }

    /**
     * Reads explicit parameters in order: version, then the field, whose type OID is skipped so
     * the field is always treated as prime. Next come coefficients a and b with an optional seed,
     * then the base point, the order, and an optional cofactor that defaults to 1.
     */
    protected static ECParameterSpec parseCurveParams(byte[] encoded) {
    	ECParameterSpec params = null;
    	DerBuffer t = new DerBuffer(encoded);
    	t.readInteger(); // version
    	
    	// FieldID
    	DerBuffer fieldB = new DerBuffer(t.readValueBytes());
    	fieldB.readOid(); // field type, not checked
    	BigInteger p = new BigInteger(1, fieldB.readValueBytes());
    	ECFieldFp field = new ECFieldFp(p);
    	
    	// Curve
    	DerBuffer curveB = new DerBuffer(t.readValueBytes());
		BigInteger a = new BigInteger(1, curveB.readValueBytes());
		BigInteger b = new BigInteger(1, curveB.readValueBytes());
		byte[] seed = null;
		if (!curveB.isAtEnd()) {
			seed = curveB.readBitString();
		}
		EllipticCurve curve = new EllipticCurve(field, a, b, seed);
		
		// Base Point
		byte[] g = t.readValueBytes();
		// The base point is taken as one marker byte and two equal halves, so a 65-byte point
		// gives 32-byte X and Y.
		int gByteLength = (g.length - 1) / 2;
		byte[] x = new byte[gByteLength];
		byte[] y = new byte[gByteLength];
		EcCurveTable.decodePoint(g, x, y);
		ECPoint basePoint = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
		
		BigInteger order = new BigInteger(1, t.readValueBytes());
		int h = 1;
		if (!t.isAtEnd()) {
			h = t.readInteger();
		}
		
		params = new ECParameterSpec(curve, basePoint, order, h);
		
    	return params;
    }
    
    protected void parseEncryptedKey(byte[] encrypted, String password, String oid) {
    	byte[] k = null;
    	byte[] element = null;
    	DerBuffer top = new DerBuffer(encrypted);
    	
    	// Failures reading the outer structure, the version or the scalar are all reported with
    	// the wrong-password message.
    	try {
	    	top.truncateToValue();
			top.readInteger(); // version
		} catch (Exception e) {
			throw new ProtocolException(280, "Error decoding key: password was incorrect.");
		}
    	
    	try {
			k = top.readValueBytes();
			privateValue = new BigInteger(1, k);
		} catch (Exception e) {
			throw new ProtocolException(280, "Error decoding key: password was incorrect.");
		}
		
		// Check for Named Curve and Include Sub-Public Key
		if (!top.isAtEnd()) {
			element = top.readValueBytes();
		}
		
		// The element counts as [0] when its last tag has the constructed bit 0x20 and tag number
		// 0; the [1] test below uses tag number 1.
		if (element != null && (top.getTag() & 0x20) == 0x20 && (top.getTag() & 0x0F) == 0x00) {
			DerBuffer enc = new DerBuffer(element);
			
			// Check for explicit EC parameters
			if ((enc.peekByte() & 0x10) == 0x10) {
				byte[] explicitParams = enc.readValueBytes();
				curveParams = parseCurveParams(explicitParams);
				oid = EcCurveTable.getOid(EcKeyBase2.getCurveId(curveParams));
			} else {
				oid = enc.readOidString();
	        	curveParams = getCurveSpec(oid);
			}
			
			// Move up to point, if present
			if (!top.isAtEnd()) {
				element = top.readValueBytes();
			}
		}
		
		if (element != null && (top.getTag() & 0x20) == 0x20 && (top.getTag() & 0x0F) == 0x01) {
			DerBuffer publicKey = new DerBuffer(element);
			publicPoint = decodePoint(publicKey.readBitString(), oid);
		}

        loadKeyData(password);
    }
}
