package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Base EC key.
 */
abstract class EcKeyBase2  extends AsymmetricKeyHolder 
{
	protected java.security.spec.ECPoint    	publicPoint            	= null;
	protected BigInteger                       	privateValue           	= null;
	protected java.security.spec.ECParameterSpec curveParams			= null;
	
	protected EcKeyBase2 (){
		super();
		
		// The value 3 is used as set, with no meaning given in this code.
		keySize = 3;
	}

	//------------------------------------------------------------------
	//  Internal implementation
	//------------------------------------------------------------------
	
	protected void loadKeyData( String algorithm ) throws ProtocolException {
		
		// Curve parameters are required, plus at least one of the public point or the private
		// value.
		if ( curveParams == null ) {
			throw new ProtocolException(280, "EC key data contained no EC parameter.");
		}
		
		if ( publicPoint == null && privateValue == null ) {
			throw new ProtocolException(280, "EC key data contained no public or private values.");
		}

		try {
			

			// An unrecognised curve gives index -1, and indexToOid maps that to an empty OID
			// rather than failing.
			int 	curveId  = getCurveId ( curveParams );
			String	curveOid = indexToOid( curveId );

			if ( publicPoint != null ) {
				publicKey = new EcPublicKey( publicPoint , curveParams , curveOid );
			}
			if ( privateValue != null ) {
				privateKey = new EccPrivateKey( privateValue , curveParams , curveOid );
			}
		}
		catch (Exception e){
			throw new ProtocolException(280, "Could not validate EC key data.");
		}
	}
		
	// If a private key exists, use it's bitLength; otherwise use the
	// bitLength of the affine X of the public key's ECPoint
	@Override
	public int getVariant(){
			
		if( curveParams!=null && (privateValue!=null || publicPoint!=null)) {
			return curveParams.getCurve().getField().getFieldSize();
		}
		if( privateValue!=null) {
			return privateValue.bitLength();
		}
		if( publicPoint!=null) {
			return publicPoint.getAffineX().bitLength();
		}
		return 0;
	}
	
	//------------------------------------------------------------------
	//  Point encoding
	//------------------------------------------------------------------
	
	/**
	 * Encodes a public key point into a byte array.
	 * @param x	The X coordinate as a byte array.
	 * @param y	The Y coordinate as a byte array.
	 * @param curveID	The curve id used for padding the coordinates.
	 * @return  The encoded point.
	 */
	public static byte[] encodePoint( byte[] x, byte[] y, int curveID ) {
		ByteArrayBuilder bb = new ByteArrayBuilder();
		// The point is written as 0x04 followed by X then Y, each left-padded to the curve's
		// coordinate size. For a 32-byte curve that gives 65 bytes.
		bb.append((byte)0x04);			// Always indicated uncompressed
		bb.appendBytes(EcCurveTable.pad(x,EcCurveTable.pointSize(curveID)));    // Pad to number of bytes in Curve ID
		bb.appendBytes(EcCurveTable.pad(y,EcCurveTable.pointSize(curveID)));    // Pad to number of bytes in Curve ID
		return bb.toByteArray();
	}

	/**
	 * Decodes a key point from a byte array.
	 * @param dataBytes	The byte array to decode.
	 * @param curveName	The curve name.
	 * @return  The point decoded.
	 */
	public static java.security.spec.ECPoint decodePoint (byte[] dataBytes, String curveName ){
		java.security.spec.ECPoint ecPoint;
		
		if ( dataBytes == null ) {
			return null;
		}
		
		// A leading zero byte is removed before the point prefix is checked.
		byte[] data = CryptoUtils3.stripLeadingZero( dataBytes );
		
		int curveId    = EcCurveTable.curveIdByName( curveName );
		int pointBytes = EcCurveTable.pointSize( curveId );
		if (pointBytes < 0){
		    throw new ProtocolException(280, "Error decoding key: unknown curve information.");
		}
		
		
		// Only uncompressed points are accepted: a 0x04 prefix and exactly 2*pointBytes+1 bytes,
		// such as 65 for 32-byte coordinates.
		if(data[0]==0x04 &&
		(data.length==pointBytes*2+1)){ // uncompressed

			// Coordinates are read as unsigned magnitudes, so a high top bit never makes them
			// negative.
			ecPoint = new java.security.spec.ECPoint(
					new BigInteger(1,StringUtil4.copyRange( data, 1, pointBytes )),
					new BigInteger(1,StringUtil4.copyRange( data, pointBytes+1, pointBytes )));
		} else{
		    throw new ProtocolException(280, "Error decoding key: invalid EC public key.");
		}

		return ecPoint;
	}
	
	//------------------------------------------------------------------
	// CurveParams support methods
	//------------------------------------------------------------------
	
	/**
	 * Builds the EC parameter spec for the named curve.
	 * @param curveName	The curve name.
	 * @return The parameter spec of the curve.
	 */
	protected static ECParameterSpec getCurveSpec (String curveName ){
		CurveParams params=null;
		
		int curveId = EcCurveTable.curveIdByName( curveName );
		params   = EcCurveTable.getCurveParams( curveId );
		
		if (params==null){
		    throw new ProtocolException(280, "Error decoding key: unsupported EC curve.");
		}

		// The curve is built over a prime field with no seed.
		EllipticCurve curve = new EllipticCurve(
		    // Prime
            new ECFieldFp( new BigInteger(1,params.prime)),

            // A & B factors
            new BigInteger(1,params.coeffA),
            new BigInteger(1,params.coeffB),

            // Seed
            null
        );

        ECParameterSpec ecParams = new ECParameterSpec(
            // Curve
            curve,

            // Generator point
            new java.security.spec.ECPoint(
                    new BigInteger(1,params.baseX),
                    new BigInteger(1,params.baseY)
            ),

            // Order n and cofactor h
            new BigInteger(1,params.order),
            params.cofactor   // h
        );
		
		return ecParams;
	}
	
    /**
     * Translates our "end user" curve name to an OID.
     * @param curveName	The curve name.
     * @return	The curve OID or null if curveName is null or the curve is unknown.
     */
    public static String curveNameToOid(String curveName){
        if (curveName == null) {
            return null;
        }
        String oid = null;
        if        (curveName.equalsIgnoreCase("nistp256")) {
            oid = "1.2.840.10045.3.1.7";
        } else if (curveName.equalsIgnoreCase("nistp384")) {
            oid = "1.3.132.0.34";
        } else if (curveName.equalsIgnoreCase("nistp521")) {
            oid = "1.3.132.0.35";
        }
        return oid;
    }

    /**
     * Translates an OID to a "end user" curve name.
     * @param oid	The curve OID.
     * @return	The curve name or null if oid is null or the curve is unknown.
     */
    public static String oidToCurveName(String oid){
        if (oid == null) {
            return null;
        }

        String name = null;

        if       (oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
            name ="nistp256";
        } else if (oid.equalsIgnoreCase("1.3.132.0.34")) {
            name ="nistp384";
        } else if (oid.equalsIgnoreCase("1.3.132.0.35")) {
            name ="nistp521";
        }
        return name;
    }

    public static int getCurveId( ECParameterSpec ecSpec ){
        if ( ecSpec == null ) {
            return -1;
        }
        // The cast assumes a prime field; a binary-field spec would throw ClassCastException.
        ECFieldFp		field = (ECFieldFp)ecSpec.getCurve().getField();
        // The curve is found by matching its parameters, not by name; BigInteger.toByteArray may
        // add a leading zero sign byte, which the table's matching must allow for.
        CurveParams 	curveParams = new CurveParams(
        		  toByteArray( field.getP() )
                , toByteArray( ecSpec.getCurve().getA() )
                , toByteArray( ecSpec.getCurve().getB() )
                , toByteArray( ecSpec.getGenerator().getAffineX() )
                , toByteArray( ecSpec.getGenerator().getAffineY() )
                , toByteArray( ecSpec.getOrder() )
                , ecSpec.getCurve().getSeed()
                , ""
        );
        return EcCurveTable.curveIdByParams( curveParams );
    }
    
    public static int getCurveIndex( String oid ){
        if ( oid == null ) {
            return -1;
        }
        
        // These indices must stay in step with indexToOid: 0 is P-256, 1 is P-384 and 2 is P-521.
        if       ( oid.equalsIgnoreCase("1.2.840.10045.3.1.7")) {
            return 0;
        } else if ( oid.equalsIgnoreCase("1.3.132.0.34")) {
            return 1;
        } else if ( oid.equalsIgnoreCase("1.3.132.0.35")) {
            return 2;
        } 
        
        return -1;
    }
    
    public static String indexToOid( int index ){
        if ( index == -1 ) {
            return "";    // Unspecified curve
        }
        
        if ( index == 0 ) {
            return "1.2.840.10045.3.1.7";
        } else if ( index == 1 ) {
            return "1.3.132.0.34";
        } else if ( index == 2 ) {
            return "1.3.132.0.35";
        } 
        
        return "";
    }
    
	/**
	 * Returns a byte array from a BigInteger
	 * @param value	The number to convert.
	 * @return byte array, or null if value is null
	 */
	protected static byte[] toByteArray(BigInteger value)
	{
		if ( value == null ) {
			return null;
		}
		return value.toByteArray();
	}
}
