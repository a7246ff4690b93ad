/*
 * Holds the parts of an elliptic-curve key that subclasses fill in: a public point, a private
 * scalar and curve parameters. loadKeyData turns them into the inherited public and private key
 * objects. Static helpers convert between curve names, OIDs and curve indices 0 to 2, and build an
 * ECParameterSpec for a known OID. Others match explicit parameters back to an index, and encode
 * or decode points in the uncompressed 0x04 form.
 */
package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

abstract class AbstractEcKey extends KeyHolder {
    /**
     * All three stay null until a subclass sets them; loadKeyData requires curveParams plus at
     * least one of publicPoint and privateValue.
     */
    protected ECPoint publicPoint = null;
    protected BigInteger privateValue = null;
    protected ECParameterSpec curveParams = null;

    protected AbstractEcKey() {
        keySize = 3;
    }

    protected void loadKeyData(String oss) throws ApiException {
        if (curveParams == null) {
            throw new ApiException(280, "EC key data contained no EC parameter.");
        }

        if (publicPoint == null && privateValue == null) {
            throw new ApiException(280, "EC key data contained no public or private values.");
        }

        // The OID comes from matching curveParams against the registry, so an unmatched curve
        // yields index -1 and an empty OID. Any failure while building either key becomes this one
        // generic exception, and the cause is dropped.
        try {
            String oid = AbstractEcKey.indexToOid(AbstractEcKey.getCurveId(curveParams));
            
            if (publicPoint != null) {
                publicKey = new ECPublicKeyImpl2(publicPoint, curveParams, oid);
            }

            if (privateValue != null) {
                privateKey = new EcPrivateKeyImpl(privateValue, curveParams, oid);
            }
        } catch (Exception e) {
            throw new ApiException(280, "Could not validate EC key data.");
        }
    }

    @Override
    public int getAlgorithmId() {
        // Field size wins when parameters and a value are present, e.g. 256 for a 256-bit prime
        // field. Otherwise the result is the private scalar's bit length, then the public X
        // coordinate's, and 0 when nothing is set.
        int algId = 0;
        
        if (curveParams != null && (privateValue != null || publicPoint != null)) {
            algId = curveParams.getCurve().getField().getFieldSize();
        } else if (privateValue != null) {
            algId = privateValue.bitLength();
        } else if (publicPoint != null) {
            algId = publicPoint.getAffineX().bitLength();
        }
        
        return algId;
    }
    
    /**
     * Writes a 0x04 byte, then X, then Y. Each coordinate is resized by CurveRegistry.fixLength to
     * the width coordinateLength gives for byteLength, so both halves have equal width.
     */
    public static byte[] encodePoint(byte[] x, byte[] y, int byteLength) {
        ByteArrayBuilder b = new ByteArrayBuilder();
        b.appendByte((byte)0x04);
        b.appendBytes2(CurveRegistry.fixLength(x, CurveRegistry.coordinateLength(byteLength)));
        b.appendBytes2(CurveRegistry.fixLength(y, CurveRegistry.coordinateLength(byteLength)));
        return b.toBytes();
    }
    
    public static ECPoint decodePoint(byte[] encoded, String oid) {
    	if (encoded == null) {
    		return null;
    	}
    	
        encoded = CryptoUtils3.stripLeadingZero(encoded);
        int len = CurveRegistry.coordinateLength(CurveRegistry.curveIndexFromOid(oid));
        
        if (len < 0) {
            throw new ApiException(280, "Error decoding key: unknown curve information.");
        }

        // Only the uncompressed form of exact size passes: with 32-byte coordinates the input must
        // be 65 bytes, with X read unsigned from bytes 1 to 32 and Y from 33 to 64.
        if (encoded[0] == 0x04 && encoded.length == (1 + len * 2)) {
            return new ECPoint(new BigInteger(1, ByteUtils.subArray(encoded, 1, len)), new BigInteger(1, ByteUtils.subArray(encoded, 1 + len, len)));
        } else {
            throw new ApiException(280, "Error decoding key: invalid EC public key.");
        }
    }
    
    /**
     * Every byte field of the registry entry is read as an unsigned big-endian number; an unknown
     * OID throws, so null is never returned.
     */
    protected static ECParameterSpec getCurveSpec(String oid) {
    	ECParameterSpec spec = null;

    	CurveParams oesp = CurveRegistry.curveFor(CurveRegistry.curveIndexFromOid(oid));
        if (oesp != null) {
            EllipticCurve curve = new EllipticCurve(
                new ECFieldFp(new BigInteger(1, oesp.prime)),
                new BigInteger(1, oesp.coeffA), 
                new BigInteger(1, oesp.coeffB));

            spec = new ECParameterSpec(curve,
                new ECPoint(new BigInteger(1, oesp.baseX), new BigInteger(1, oesp.baseY)),
                new BigInteger(1, oesp.order), oesp.cofactor);  
        } else {
        	throw new ApiException(280, "Error decoding key: unsupported EC curve.");
        }
        
        return spec;
    }
    
    public static String curveNameToOid(String curveName) {
        if (curveName == null) {
            return null;
        }
        
        String oid = null;
    	if (curveName.equalsIgnoreCase("nistp256")) {
    		oid = "1.2.840.10045.3.1.7";
    	} else if (curveName.equalsIgnoreCase("nistp384")) {
    		oid = "1.3.132.0.34";
    	} else if (curveName.equalsIgnoreCase("nistp521")) {
    		oid = "1.3.132.0.35";
    	}
    	
    	return oid;
    }
    
    public static String oidToCurveName(String oid) {
        if (oid == null) {
            return null;
        }
        
        String curveName = null;
    	if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
    		curveName = "nistp256";
    	} else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
    		curveName = "nistp384";
    	} else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
    		curveName = "nistp521";
    	}
    	
    	return curveName;
    }
	    
	/**
	 * The spec's numbers are packed back into a CurveParams and looked up, so explicit parameters
	 * equal to a known curve get that curve's index. The ECFieldFp cast rejects any other field
	 * type with ClassCastException.
	 */
	public static int getCurveId(ECParameterSpec spec) {
		if (spec == null) {
			return -1;
		}
		
		// 0 = 256
        // 1 = 384
        // 2 = 521
		ECFieldFp f2 = (ECFieldFp)spec.getCurve().getField();
		return CurveRegistry.curveIndexOf(new CurveParams(
			toByteArray(f2.getP()),
			toByteArray(spec.getCurve().getA()),
			toByteArray(spec.getCurve().getB()),
			toByteArray(spec.getGenerator().getAffineX()),
			toByteArray(spec.getGenerator().getAffineY()),
			toByteArray(spec.getOrder()),
			spec.getCurve().getSeed(),
			""));
    }

    /**
     * Matching ignores case: the three supported OIDs give 0, 1 and 2, the numbering indexToOid
     * reverses, and null or anything else gives -1.
     */
    public static int getCurveIndex(String oid) {
        if (oid == null) {
            return -1;
        }

        if (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
            return 0;
        } else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
            return 1;
        } else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
            return 2;
        } else {
            return -1;
        }
    }
	
	/**
	 * Unknown indices, -1 included, give an empty string rather than null.
	 */
	public static String indexToOid(int index) {
		if (index == -1) {
			return "";
		} else if (index == 0) {
			return "1.2.840.10045.3.1.7";
		} else if (index == 1) {
			return "1.3.132.0.34";
        } else if (index == 2) {
        	return "1.3.132.0.35";
        } else {
        	return "";
		}
    }
	
	protected static byte[] toByteArray(BigInteger bi) {
		if (bi == null) {
			return null;
		}
		
		return bi.toByteArray();
	}
}
