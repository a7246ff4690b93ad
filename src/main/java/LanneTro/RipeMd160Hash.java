/*
 * Passes the name "RIPEMD160" and an optional salt to the Hmac base; the no-argument form passes
 * null.
 */
package LanneTro;

public class RipeMd160Hash extends Hmac {
  public RipeMd160Hash() throws CryptoException3 { this(null); }
  
  public RipeMd160Hash(byte[] salt) throws CryptoException3 { super("RIPEMD160", salt); }
}
