package LanneTro;

import java.math.BigInteger;

/**
 * Reads a DSA key from its ASN.1 encoding.
 */
class DsaKeyParser extends DsaKeyBase {
  DsaKeyParser(byte[] blob, String password) {
    try	{
      byte[] data;
      DerWriter3 reader, asn1reader = new DerWriter3(blob);
      try	{
        // Failing to read the outer structure or the version is reported as a wrong password.
        asn1reader.truncateToLength();
        // read the version
        asn1reader.readInteger();
      }
      catch (Exception ignore) { throw new ConfigException(280, "Error decoding key: password was incorrect."); }
      data = asn1reader.readContent();
      // A constructed first element holds an algorithm OID followed by the parameters; otherwise
      // the parameters follow directly in the outer sequence.
      if ((asn1reader.getTag() & 16) == 16) {
        reader = new DerWriter3(data);
        // read the OID
        reader.readOid();
        // read the parameters
        reader = new DerWriter3(reader.readContent());
        // read the content
        data = reader.readContent();
      }
      else {
        reader = asn1reader;
      }
      // assert tag type
      if ((reader.getTag() & 2) != 2) throw new ConfigException(280, "Unknown ASN.1 format for DSA key.");
      // read the prime value
      prime = new BigInteger(1, data);
      // read the subprime
      subprimeQ = new BigInteger(1, reader.readContent());
      // read the generator value
      generator = new BigInteger(1, reader.readContent());
      // read the next value
      data = asn1reader.readContent();
      // unwrap octet string content
      if ((asn1reader.getTag() & 4) == 4)	{
        asn1reader = new DerWriter3(data);
        data = asn1reader.readContent();
      }
      //assert tag type
      if ((asn1reader.getTag() & 2) != 2) throw new ConfigException(280, "Unknown ASN.1 format for DSA key.");
      // If more content follows, the current integer is the public value and the next one is the
      // private value; otherwise the current integer is the private value.
      if (asn1reader.hasMoreContent())	{
        this.publicValue = new BigInteger(1, data);
        data = asn1reader.readContent();
        //assert tag type
        if ((asn1reader.getTag() & 2) != 2)
          throw new ConfigException(280, "Unknown ASN.1 format for DSA key.");
      }
      this.privateValue = new BigInteger(1, data);

    }
    catch (Exception ex)	{
      // Every decoding failure, including the format checks above, is reported as a wrong
      // password.
      throw new ConfigException(280, "Error decoding key: password was incorrect.");
    }
    buildKeys(password);

  }
}
