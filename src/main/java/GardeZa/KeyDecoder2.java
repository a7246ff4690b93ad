package GardeZa;

import java.math.BigInteger;

/**
 * Builds DSA key values from raw byte fields; each field is optional.
 */
class KeyDecoder2 extends DsaKeyBase2 {
  public KeyDecoder2(Attribute32 attr, String password) {
    try {
      if( (attr.primeBytes != null) && (attr.primeBytes.length > 0) ) {
        // Signum 1 makes the bytes read as an unsigned magnitude, so a leading high bit does not
        // make the value negative.
        prime = new BigInteger(1, attr.primeBytes);
      }
      if( (attr.subprimeBytes != null) && (attr.subprimeBytes.length > 0) ) {
        subprime = new BigInteger(1, attr.subprimeBytes);
      }
      if( (attr.generatorBytes != null) && (attr.generatorBytes.length > 0) ) {
        generator = new BigInteger(1, attr.generatorBytes);
      }
      if( (attr.publicBytes != null) && (attr.publicBytes.length > 0) ) {
        publicValue = new BigInteger(1, attr.publicBytes);
      }
      if( (attr.privateBytes != null) && (attr.privateBytes.length > 0) ) {
        privateValue = new BigInteger(1, attr.privateBytes);
      }
    }
    catch(Exception x) {
      throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
    }

    // Runs after all decoding succeeds; a decoding failure reports a wrong password.
    buildKey(password);
  }

}
