/*
 * Builds a DSA-style key from the optional byte components of an attribute: each one that is
 * present and non-empty becomes a non-negative BigInteger, and missing ones are left untouched.
 * Any exception during that step becomes ErrorUtil 280, and buildKey then runs with the password.
 */
package GardeZa;

import java.math.BigInteger;

class KeyDecoder2 extends DsaKeyBase2 {
  public KeyDecoder2(Attribute32 attr, String password) {
    try {
      if( (attr.p != null) && (attr.p.length > 0) ) {
        p2 = new BigInteger(1, attr.p);
      }
      if( (attr.q != null) && (attr.q.length > 0) ) {
        q = new BigInteger(1, attr.q);
      }
      if( (attr.g != null) && (attr.g.length > 0) ) {
        g = new BigInteger(1, attr.g);
      }
      if( (attr.y != null) && (attr.y.length > 0) ) {
        y = new BigInteger(1, attr.y);
      }
      if( (attr.x != null) && (attr.x.length > 0) ) {
        x = new BigInteger(1, attr.x);
      }
    }
    catch(Exception x) {
      throw new ErrorUtil(280, "Error decoding key: password was incorrect.");
    }

    buildKey(password);
  }

}
