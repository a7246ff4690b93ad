/*
 * Reads a DSA key from DER bytes. It first takes the domain parameters p, q and g, either directly
 * or from a nested sequence that follows an algorithm OID. It then takes the private value x,
 * which may be wrapped in a bit string. Parsing failures are reported as DriverException 280 with
 * the password message, and loadKeys then finishes the key using the password.
 */
package LanneTro;

import java.math.BigInteger;

class DsaKeyDecoder3 extends DsaKeyPair
{

   DsaKeyDecoder3(byte[] data, String keyPassword) {
      try {
         OutputBuffer seq = new OutputBuffer(data);
         OutputBuffer paramSeq = seq;
         byte[] mod;

         try {
            seq.trimToContent();
            mod = seq.readBytes();
         } catch (Exception ue) {
            throw new DriverException(280, "Error decoding key: password was incorrect.");
         }

         if ((seq.getTagByte() & 0x10) == 0x10) // constructed element: the parameters sit in a nested sequence
         {
            OutputBuffer inner = new OutputBuffer(mod);
            inner.readOidString();
            paramSeq = new OutputBuffer(inner.readBytes());

            mod = paramSeq.readBytes();
         }

         if ((paramSeq.getTagByte() & 2) != 2) {
            throw new DriverException(280, "Unknown ASN.1 format for DSA key.");
         }

         this.p = new BigInteger(1, mod);
         q = new BigInteger(1, paramSeq.readBytes());
         g = new BigInteger(1, paramSeq.readBytes());

         mod = seq.readBytes();
         if ((seq.getTagByte() & 3) == 3) {
            byte leadingByte = mod[0];
            // skip the leading byte of the bit string
            seq = new OutputBuffer(StringUtil5.subArray(mod, 1, mod.length - 1));
            mod = seq.readBytes();
         }

         if ((seq.getTagByte() & 2) != 2) {
            throw new DriverException(280, "Unknown ASN.1 format for DSA key.");
         }

         this.x = new BigInteger(1, mod);

      } catch (Exception e) {
         throw new DriverException(280, "Error decoding key: password was incorrect.");
      }

      this.loadKeys(keyPassword);
   }
}
