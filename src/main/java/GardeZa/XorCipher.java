/*
 * Fills a fresh buffer of data.length bytes through keyState.process and XORs it into data in
 * place; process only forwards to applyKeystream.
 */
package GardeZa;

public class XorCipher extends StreamCipher3 {
   static void applyKeystream(byte[] data, KeyState keyState) {
      byte[] keystream = new byte[data.length];
      keyState.process(keystream);

      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)(data[i] ^ keystream[i]);
      }

   }

   static void process(byte[] data, KeyState keyState) {
      applyKeystream(data, keyState);
   }
}
