/*
 * Reads the key structure from DER bytes and works out the curve, either from inline parameters or
 * from an OID. It then passes the key bytes, the password and the curve OID to decodeKey.
 */
package LanneTro;

class EncryptedKeyLoader extends EcPrivateKeyDecoder {

   public EncryptedKeyLoader(byte[] der, String password) {

      OutputBuffer b = new OutputBuffer(der);
      byte[] inf;

      try {
          b.trimToContent();
          b.readInt();
      }
      catch(Exception ex) {
         // Any failure while reading the outer header is reported as an incorrect password, with
         // code 280.
         throw new PacketException(280, "Error decoding key: password was incorrect.");
      }

      inf = b.readBytes();

      if((b.getTagByte() & 0x10) == 0x10) {

         OutputBuffer inner = new OutputBuffer(inf);

         //skip the leading OID
         inner.readOidString();
         String curveId = null;

         // A tag with bit 0x10 set holds inline curve parameters, from which the OID is derived.
         if ((inner.peekByte() & 0x10) == 0x10) {
              curveParams = parseEcParameters(inner.readBytes());

           curveId = Executor2.oidFromCurveType(EcKeyData2.curveIdOf(curveParams));
         }
         else {
            curveId = inner.readOidString();
            curveParams = getCurveSpec(curveId);
         }

         decodeKey(b.readBytes(), password, curveId);
      }
   }
}
