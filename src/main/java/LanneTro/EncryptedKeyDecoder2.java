/*
 * Decodes an EC private key from a packet buffer. It skips two leading integers, maps the curve
 * name to an OID, looks up the curve spec, reads the private scalar as an unsigned BigInteger and
 * then builds the keys with the password. Read failures are reported as error 280.
 */
package LanneTro;

import java.math.BigInteger;

class EncryptedKeyDecoder2 extends EcKeyBase {
   public EncryptedKeyDecoder2(byte[] encoded, String password) {
      PacketBuffer2 buffer;
      String curveOid;
      try {
         buffer = new PacketBuffer2(encoded);
         buffer.readInt();
         buffer.readInt();
         curveOid = this.curveNameToOid(buffer.readString());
      } catch (Exception e) {
         throw new PgpException(280, "Error decoding key: password was incorrect.");
      }

      this.curveSpec = this.lookupCurveSpec(curveOid);

      try {
         this.privateValue = new BigInteger(1, buffer.readBits());
      } catch (Exception e) {
         throw new PgpException(280, "Error decoding key: password was incorrect.");
      }

      this.buildKeys(password);
   }
}
