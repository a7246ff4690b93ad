/*
 * Reads a DER-encoded DSA private key into p2, q, g, an optional y and x, then builds the key with
 * the password. The parameters may be wrapped in an algorithm identifier and the private part in
 * an octet string; both layouts are unwrapped before the integers are read. Any decoding failure
 * becomes error 280 with an incorrect-password message.
 */
package GardeZa;

import java.math.BigInteger;

class DsaPrivateKeyParser extends DsaKeyBase2
{
    //--------------------------------------------------------------------------
    DsaPrivateKeyParser(byte[] value, String password)
    {
      BerBuffer der;
      BerBuffer keyDer;
      try
      { 
        der = new BerBuffer(value);
        keyDer = der;
        
        // Password check.  
        try
        {
          // Failing to enter the outer structure or to read its version integer is the first sign
          // of a wrong password, so it gets that message.
          der.trimToValue();
          der.readInt(); // check version of encoding.              
        }
        catch (Exception e) { throw new ErrorUtil(280, "Error decoding key: password was incorrect."); }

      
        byte[] octetData = der.readContentBytes();
        
        // parameters wrapped with an algorithm identifier
        if ((der.getTagByte() & 0x10) == 16)
        {
          BerBuffer wrapped = new BerBuffer(octetData);
          wrapped.readOidString();
          keyDer = new BerBuffer(wrapped.readContentBytes());
          octetData = keyDer.readContentBytes();
        }
      

        // Each of these values must carry tag bit 2 or the key layout is rejected.
        if ((keyDer.getTagByte() & 2) != 2)
          throw new ErrorUtil(280, "Unknown ASN.1 format for DSA key.");
        
        p2 = new BigInteger(1, octetData);

        octetData = keyDer.readContentBytes();
        q = new BigInteger(1, octetData);
        octetData = keyDer.readContentBytes();
        g = new BigInteger(1, octetData);
      
        octetData = (der.readContentBytes());
        
        // With tag bit 4 set, the value is an octet string, so its contents are parsed to reach
        // the integer inside.
        if ((der.getTagByte() & 4) == 4)
        {
          der = new BerBuffer(octetData);
          octetData = der.readContentBytes();
        }

        if ((der.getTagByte() & 2) != 2)
          throw new ErrorUtil(280, "Unknown ASN.1 format for DSA key.");
        
        // If more data follows, the integer just read is y and the next one is x; otherwise the
        // single integer is x.
        if (der.isDataAvailable())
        {
          y = new BigInteger(1, octetData);

          octetData = der.readContentBytes();
          if ((der.getTagByte() & 2) != 2)
            throw new ErrorUtil(280, "Unknown ASN.1 format for DSA key.");
        }


        x = new BigInteger(1, octetData);  
      } catch (Exception e) { throw new ErrorUtil(280, "Error decoding key: password was incorrect."); }

      // buildKey runs outside the try, so its errors are not rewritten as the password message.
      buildKey(password);
    }

}
