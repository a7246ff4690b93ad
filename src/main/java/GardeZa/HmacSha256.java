package GardeZa;

public class HmacSha256 extends HmacBase2 {

   // PUBLIC INTERFACE

   public HmacSha256() throws CryptoException3
   {
      this(null);
   }

   public HmacSha256(byte[] key) throws CryptoException3
   {
      super("SHA256", key);
   }

} // HmacSha256
