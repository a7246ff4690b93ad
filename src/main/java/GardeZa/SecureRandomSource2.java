package GardeZa;

import java.security.SecureRandom;

/**
 * SecureRandomSource An encryption key generation utility which uses cryptographically strong random numbers.
 */
public class SecureRandomSource2 extends RandomSource
   {
   private SecureRandom random = null;

   public SecureRandomSource2()
      {
      this.random = new SecureRandom();
      }

   @Override
   public void fillBytes(byte[] array)
      {
      random.nextBytes(array);
      return;
      }

   @Override
   public void fillRandom(byte b[])
      {
      // Both fill methods draw from the same SecureRandom and fill the whole array.
      fillBytes(b);
      return;
      }
   }
