/*
 * Binds HmacBase to the SHA256 algorithm name, with an optional key.
 */
package GardeZa;

public class HmacSha256 extends HmacBase {

   // PUBLIC INTERFACE

   public HmacSha256() throws ValidationException
   {
      this(null);
   }

   public HmacSha256(byte[] key) throws ValidationException
   {
      super("SHA256", key);
   }

} // HmacSha256
