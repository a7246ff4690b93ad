package LanneTro;

/**
 * A class to represent OBJECT IDENTIFIERs.
 */
class ObjectIdentifier2
   extends BerDecoder {


   /**
    *  The identifier in dotted form
    */
   String oidString;


   /**
    *  Construct a new ObjectIdentifier object
    */
   public ObjectIdentifier2() {

      super();

      // Tag 6 is the ASN.1 universal tag for OBJECT IDENTIFIER.
      expectedTag = 6;
   }

   /**
    *  Encodes this value
    *
    * @param  buffer        the output stream
    * @exception  ConfigException  on encoding errors
    */
   @Override
   public void encodeTo(DerWriter3 buffer) throws ConfigException {
      buffer.writeOidTagged(oidString, expectedTag);
   }


   /**
    *  Decodes this value
    */
   @Override
   protected void onComplete() {
      // Runs after the content is read and caches the dotted form for encodeTo.
      oidString =
               toDottedString(decodeSubIds());
   }


   /**
    *  Decodes the sub-identifiers from the content bytes.
    *
    * @return                               the sub-identifiers
    * @exception  ConfigException  on malformed content
    */
   private int[] decodeSubIds() throws ConfigException {

      // Index 0 is left free, because the first encoded value is split into two arcs.
      int i = 1;
      // sub-identifiers
      int[] objid = new int[255];

      // There must be at least one sub-identifier
      if (this.length == 0) {
         // An empty OID has no content bytes and is rejected.
         throw new ConfigException(446, "Error decoding.");
      }

      int byteIndex = 0;
      int v_length = this.length;
      while (v_length > 0) {

         int t = 0;
         int b;

         // Base-128 groups are read with the high bit meaning more follow, for example 0x86 0x48
         // gives 6*128+72 = 840.
         do {
            b = this.content[byteIndex++] & 255;
            // Stops before a further shift by 7 would overflow 32 bits.
            if ((t & (127 << 25)) != 0) {
               throw new ConfigException(446, "Error decoding: subidentifier too loong.");
            }
            t = (t << 7) + (b & 127);
            v_length--;
         } while ((b & 128) != 0);

         // Limits the result to 254 decoded values plus the reserved slot.
         if (i == 255) {
            throw new ConfigException(446, "Error decoding: MaxObjID value (255) has been reached.");
         }
         else {
            objid[i++] = t;
         }
      }

      int[] ret = new int[i];
      System.arraycopy(objid, 0, ret, 0, i);

      // The first encoded value holds the first two sub-identifiers
      int t = ret[1];
      // The first value is 40*X+Y, for example 42 gives 1.2; values of 80 or more all fall under
      // first arc 2.
      ret[0] = (t >= 0 && t < 80) ? t / 40 : 2;
      ret[1] = (t >= 0 && t < 80) ? t % 40 : t - 80;

      return ret;
   }

   /**
    *  Creates a string from the passed int array.
    *
    * @param  oid  OID int array.
    * @return      String.
    */
   private static String toDottedString(int[] oid) {

      StringBuffer buff = new StringBuffer();

      int n = oid.length;
      for (int i = 0; i < n; ++i) {

         // The mask prints the value as unsigned, so a negative int is not shown with a minus
         // sign.
         buff.append(0xFFFFFFFFL & oid[i]);

         // If we have another here we must also append a dot
         if (i < n - 1) {
            buff.append('.');
         }
      }

      return buff.toString();
   }
}
