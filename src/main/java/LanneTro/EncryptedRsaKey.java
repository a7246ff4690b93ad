/*
 * Builds a curve key from a serialized blob. It skips two leading integers, maps the curve name to
 * an OID and then to a curve spec, reads the private value, and finally calls importKey with the
 * password.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedRsaKey extends EcKeyCodec
{
   public EncryptedRsaKey(byte[] keyData, String password)
   {
      String oid;
      ByteBuffer2 hostblob;
   
      try
      {
         hostblob = new ByteBuffer2(keyData);
         
         hostblob.readInt();
         hostblob.readInt();
   
         oid = curveNameToOid(hostblob.readString());
      }
      catch (Exception ex)
      {
         throw new SshException(280, "Error decoding key: password was incorrect.");
      }
      
      curveSpec = getCurveSpec(oid);
   
      try
      {
         // The signum of 1 makes the bytes a non-negative magnitude even when their top bit is
         // set.
         privateValue = new BigInteger(1, hostblob.readBytes());
      }
      catch (Exception ex)
      {
         throw new SshException(280, "Error decoding key: password was incorrect.");
      }

      importKey(password);
   }
}
