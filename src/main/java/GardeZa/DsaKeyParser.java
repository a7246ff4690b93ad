/*
 * Parses a DER-encoded DSA private key into p, q, g and x, then stores the passphrase. It reads
 * the outer value, and when the tag has the 0x10 bit set it unwraps an OID-tagged wrapper to reach
 * the inner values. p, q and g are read there as unsigned integers. x comes from the outer buffer,
 * first dropping one leading byte when the tag has both low bits set, as the ASN.1 BIT STRING tag
 * 3 does.
 */
package GardeZa;

import java.math.BigInteger;

class DsaKeyParser extends DsaPrivateKeyData {
  DsaKeyParser(byte[] data, String passphrase) {
    try {
      DerBuffer is = new DerBuffer(data);
      DerBuffer values = is;

      boolean valid = false ;
      byte[] tmp = null;
      try {
        is.truncateToValue();
        tmp = is.readValueBytes();
        valid = true;
      } catch (Exception e) {
        valid = false;
      }
      // if there was an exception, the password was incorrect
      if (!valid)
        throw new ProtocolException(280,"Error decoding key: password was incorrect.");

      int type = is.getTag();
      if ((type & 0x10) == 0x10) {
        DerBuffer wrapper = new DerBuffer(tmp);
        wrapper.readOidString();
        values = new DerBuffer(wrapper.readValueBytes());
        tmp = values.readValueBytes();
      }

      type = values.getTag();
      if ((type & 2) != 2)
        throw new ProtocolException(280,"Unknown ASN.1 format for DSA key.");

      // Signum 1 keeps each value non-negative whatever its top bit.
      p = new BigInteger(1,tmp);
      q = new BigInteger(1,values.readValueBytes());
      g = new BigInteger(1,values.readValueBytes());
      tmp = is.readValueBytes();
      type = is.getTag();
      if ((type & 3) == 3) {
        // skip the leading byte of the value
        byte firstByte = tmp[0];
        is = new DerBuffer(StringUtil4.subArray(tmp,1,tmp.length-1));
        tmp = is.readValueBytes();
      }

      type = is.getTag();
      if ((type & 2) != 2)
        throw new ProtocolException(280,"Unknown ASN.1 format for DSA key.");

      x = new BigInteger(1,tmp);
    } catch (Exception ex) {
      // Every parse error, including the format errors thrown above, is reported as a wrong
      // password with code 280.
      throw new ProtocolException(280,"Error decoding key: password was incorrect.");
    }

    setPassphrase(passphrase);
  }
}
