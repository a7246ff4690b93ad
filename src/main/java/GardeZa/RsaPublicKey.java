/*
 * Reads a public key from encoded bytes: the outer element's content is taken, an object
 * identifier and a null are skipped when the tag has bit 0x10 set, and a BIT STRING wrapper is
 * removed by dropping its first byte and parsing again. The remaining tag must have bit 2 set, and
 * then the modulus and publicExponent are read as unsigned integers. Decoding failures raise
 * CryptoException4 code 280.
 */
package GardeZa;

import java.math.BigInteger;

class RsaPublicKey extends RsaKeyData
{
  public RsaPublicKey(byte[] encryptedKey,String password)
  {
    ByteWriter3  p = new ByteWriter3(encryptedKey);
    byte[]               key = null;
     
    try
      {
      p.trimToElement();
      key = p.readContent();
      } catch (Exception ex)
        {
        throw new CryptoException4(140+140,"Error decoding key: password was incorrect.");
        }

    // skip the algorithm identifier
    if ((p.getTag() & 0x10) == 16)
      {
      ByteWriter3 p2 = new ByteWriter3(key);
      p2.readOidString();
      p2.readNull();
      key = p.readContent();
      }
      
    // check for BIT STRING
    if ((p.getTag() & 3) == 3)
      {
        byte unusedBits =  key[0];
        p = new ByteWriter3(ByteArrays3.copyOfRange(key,1,key.length-1));
        p.trimToElement();
        key = p.readContent();
      }
      
    if ((p.getTag() & 2) != 2)
        throw new CryptoException4(140+140,"Unknown ASN.1 format for RSA key.");
        
    try {
      modulus =  new BigInteger(1,key);
      publicExponent =  new BigInteger(1,p.readContent());
      } 
    catch (Exception ex) 
      {
        throw new CryptoException4(140+140,"Error decoding key: password was incorrect.");
        }

    buildKeys(password);
    }
}
