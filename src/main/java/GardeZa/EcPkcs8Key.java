package GardeZa;

/**
 * Description:  Elliptical Curve private key in PKCS8 format.
 */

class EcPkcs8Key extends EcPrivateKeyPem 
{

	// **************************************************************************************
	public EcPkcs8Key( final byte [] bytes, final String password )
	// **************************************************************************************
	{

		DerBuffer reader = new DerBuffer( bytes );

		// A failure decoding the outer structure is reported as a wrong password.
		try { reader.truncateToValue(); reader.readInteger(); }
		catch( Exception e ) { 
			throw new ProtocolException( 280, "Error decoding key: password was incorrect." ); 
		}

		byte [] encoded = reader.readValueBytes();
		// Bit 0x10 marks a constructed (SEQUENCE) element; otherwise nothing is loaded.
		if ( ( reader.getTag() & 0x10 ) == 16 ) 
		{
			DerBuffer privateKey = new DerBuffer( encoded );
			privateKey.readOidString();
			String oid;
			// curve given either as encoded parameters or as an OID
			if ( ( privateKey.peekByte() & 0x10 ) == 16 ) 
			{
				encoded = privateKey.readValueBytes();
                curveParams = parseCurveParams( encoded );
				oid = EcKeyBase2.indexToOid( EcKeyBase2.getCurveId( curveParams ) );
			}
			else
			{
				oid = privateKey.readOidString();
                curveParams = getCurveSpec( oid );
			}

			// Next element after the algorithm block holds the key bytes passed to parseEncryptedKey.
			encoded = reader.readValueBytes(); 
			parseEncryptedKey( encoded, password, oid );
			
		}

	}
	
}
