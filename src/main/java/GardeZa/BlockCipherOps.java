package GardeZa;

public
class BlockCipherOps extends AesKeySpec
{
   /* Basic API */                                        
   static void encryptBlock (byte[] text, int[] key1, int[] key2, int[] key3)
   {
      // Expects at least 8 bytes in text. The block is transformed in place.
      int[] temp = new int[2];
      /* Convert plaintext block to two 32-bit words */
      for(int i = 0,tempCounter=0;tempCounter<2;tempCounter++)
      {
         // Little-endian packing: bytes 0 to 3 form word 0 and bytes 4 to 7 form word 1. The 0xFF
         // mask stops sign extension.
         temp[tempCounter] =    (0xFF & text[i++]);
         temp[tempCounter] |= (0xFF & text[i++]) <<  8;
         temp[tempCounter] |= (0xFF & text[i++]) << 16;
         temp[tempCounter] |= (0xFF & text[i++]) << 24;
      }

      /* Encrypt with the first key, decrypt with the second, encrypt with the third */
      IntKeyCipher.encrypt(temp, key1);
      IntKeyCipher.decrypt(temp, key2);
      IntKeyCipher.encrypt(temp, key3);
      /* Reconstruct the 8-byte ciphertext block */
      for(int i = 0,tempCounter=0,j=tempCounter;tempCounter<2;tempCounter++,j=tempCounter)
      {
         text[i++] = (byte) temp[j];
         text[i++] = (byte) (temp[j] >>>  8);
         text[i++] = (byte) (temp[j] >>> 16);
         text[i++] = (byte) (temp[j] >>> 24);
      }
   }

   /* Reverses encryptBlock with the same three keys. */
   static void decryptBlock (byte[] text, int[] key1, int[] key2, int[] key3)
   {
      int[] temp = new int[2];
      /* Convert ciphertext block to two 32-bit words */
      for(int i = 0,tempCounter=0;tempCounter<2;tempCounter++)
      {
         temp[tempCounter] =    (0xFF & text[i++]);
         temp[tempCounter] |= (0xFF & text[i++]) <<  8;
         temp[tempCounter] |= (0xFF & text[i++]) << 16;
         temp[tempCounter] |= (0xFF & text[i++]) << 24;
      }

      /* Decrypt with the third key, encrypt with the second, decrypt with the first */
      IntKeyCipher.decrypt(temp, key3);
      IntKeyCipher.encrypt(temp, key2);
      IntKeyCipher.decrypt(temp, key1);
      /* Reconstruct the 8-byte plaintext block */
      for(int i = 0,tempCounter=0,j=tempCounter;tempCounter<2;tempCounter++,j=tempCounter)
      {
         text[i++] = (byte) temp[j];
         text[i++] = (byte) (temp[j] >>>  8);
         text[i++] = (byte) (temp[j] >>> 16);
         text[i++] = (byte) (temp[j] >>> 24);
      }
   }
}
