/*
 * Reads the public exponent and then the modulus from the packet as unsigned BigIntegers, then
 * calls buildKeys with the password. Any read failure becomes CodedException2 280.
 */
package GardeZa;

import java.math.BigInteger;

class PasswordDerivedKey  extends RsaKeyData
{
   public PasswordDerivedKey(PacketBuffer2 packet, String password)
   {
      // get the public key's modulus and exponent
      try
      {
         publicExponent = new BigInteger(1, packet.readBytes());
         modulus = new BigInteger(1, packet.readBytes());
      }
      catch (Exception ex)
      {
         throw new CodedException2(280, "Error decoding key: password was incorrect.");
      }
      buildKeys(password);
   }
}
