package GardeZa;

import java.math.BigInteger;

/**
 * Fills p, q, g, x and, when present, y from a PKCS#8-style DSA key. Any parse failure becomes
 * ProtocolException 280.
 */
class DsaKeyDecoder extends DsaPrivateKeyData
{
  /**
   * Parses the given encoded DSA key data and stores the password.
   * @param encodedPKCS8 encoded pkcs8 data
   * @param aPass The password, or null.
   */
  DsaKeyDecoder( byte encodedPKCS8[], String aPass )
  {
    try
    {
      DerBuffer dataBuf = new DerBuffer( encodedPKCS8 );

      DerBuffer innerData = dataBuf;  // holds the first three values, nested or not.
      try
      {
        // The version must come first; a read failure here is reported as a wrong password.
        dataBuf.truncateToValue();
  
        // Skip past the version
        dataBuf.readInteger();
      }
      catch( Exception ex )
      // Version failed, password was probably incorrect.
      {
        throw new ProtocolException( 280, "Error decoding key: password was incorrect." );
      }
  
      // The element after the version is either p itself, or a structure whose tag has the 0x10
      // bit (as SEQUENCE 0x30 does) that holds an OID and then p, q and g.
      byte innerBytes[] = dataBuf.readValueBytes();
  
      // The values may be wrapped in a nested structure behind an OID
      if ((dataBuf.getTag() & 0x10) == 0x10)
      {
        DerBuffer head = new DerBuffer( innerBytes );
  
        head.readOidString();
        innerData = new DerBuffer( head.readValueBytes());
  
        innerBytes = innerData.readValueBytes();
      }
      
      // Tags are tested by bit, not by equality; 0x02 is the INTEGER tag.
      if ((innerData.getTag() & 0x02) != 0x02)
        throw new ProtocolException( 280, "Unknown ASN.1 format for DSA key." );
  
      // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading zero byte does
      // not change the value.
      super.p = new BigInteger( 1, innerBytes );

      super.q = new BigInteger( 1, innerData.readValueBytes());
  
      super.g = new BigInteger( 1, innerData.readValueBytes());

      innerBytes = dataBuf.readValueBytes();
      
      // An OCTET STRING (0x04) around the key integers is unwrapped, and reading continues inside
      // it.
      if ( ( dataBuf.getTag() & 0x04 ) == 0x04 )
      {
        dataBuf = new DerBuffer( innerBytes );
        innerBytes = dataBuf.readValueBytes();
      }

      if ( ( dataBuf.getTag() & 0x02 ) != 0x02 )
        throw new ProtocolException( 280, "Unknown ASN.1 format for DSA key." );
      
      // an optional extra value comes before the last one
      if ( dataBuf.hasMore() )
      {
        super.y = new BigInteger( 1, innerBytes );
        
        innerBytes = dataBuf.readValueBytes();
    
        if ( ( dataBuf.getTag() & 0x02 ) != 0x02 )
          throw new ProtocolException( 280, "Unknown ASN.1 format for DSA key." );
      }
      super.x = new BigInteger( 1, innerBytes );     
    }
    catch ( Exception ex )
    {
      // Every failure, including the format errors thrown above, ends up with this same message
      // and code 280.
      throw new ProtocolException( 280, "Error decoding key: password was incorrect." );
    }
    // The password is stored only once every field has parsed.
    setPass( aPass );
  }
}
