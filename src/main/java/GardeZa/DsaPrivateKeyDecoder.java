package GardeZa;

import java.math.BigInteger;

class DsaPrivateKeyDecoder extends DsaKeyBase3
{

  /**
   * Reads a DER DSA key: version, then p, q, g (possibly wrapped in an algorithm sequence), then
   * optional public value and private value.
   */
  DsaPrivateKeyDecoder(byte[] keyBytes, String privateKeyPassword)
  {
    try
    {
      ByteWriter3 asn = new ByteWriter3(keyBytes);
      ByteWriter3 reader = asn;
      try
      {
        // A bad version read is taken as the result of a wrong password.
        asn.trimToElement();
        asn.readInteger();
      }
      catch(Exception ex)
      {
        throw new CryptoException4(280, "Error decoding key: password was incorrect.");
      }
      byte[] element = asn.readContent();
      int tag = asn.getTag();
      // A constructed element means the parameters sit inside an algorithm identifier, so the OID
      // is skipped first.
      if((tag & 16) == 16)
      {
        ByteWriter3 algorithm = new ByteWriter3(element);
        algorithm.readOidString();
        byte[] element2 = algorithm.readContent();
        reader = new ByteWriter3(element2);
        element = reader.readContent();
      }
      if((reader.getTag() & 2) != 2)
        throw new CryptoException4(280, "Unknown ASN.1 format for DSA key.");
      prime = new BigInteger(1, element);
      element = reader.readContent();
      subprime = new BigInteger(1, element);
      element = reader.readContent();
      generator = new BigInteger(1, element);
      element = asn.readContent();
      tag = asn.getTag();
      // An octet-string wrapper is unwrapped before the integers are read.
      if((tag & 4) == 4)
      {
        asn = new ByteWriter3(element);
        element = asn.readContent();
      }
      if((asn.getTag() & 2) != 2)
        throw new CryptoException4(280, "Unknown ASN.1 format for DSA key.");
      // With more data present, this integer is the public value and the next one is the private
      // value.
      if(asn.hasRemaining())
      {
        publicValue = new BigInteger(1, element);
        element = asn.readContent();
        tag = asn.getTag();
        if((tag & 2) != 2)
          throw new CryptoException4(280, "Unknown ASN.1 format for DSA key.");
      }
      privateValue = new BigInteger(1, element);
    }
    catch(Exception ex2)
    {
      // Any parse failure is reported as a wrong password, which hides the real cause.
      throw new CryptoException4(280, "Error decoding key: password was incorrect.");
    }
    loadKeys(privateKeyPassword);
  }
}
