package LanneTro;

/**
 * PBKDF2 with HMAC-SHA1 over a password, a salt and an iteration count, as the WinZip AES keys
 * are derived; the work is done by Pbkdf2KeyDeriver.
 */
class PasswordKeyGenerator {
   private byte[] password;
   private byte[] salt;
   private int iterations;

   public PasswordKeyGenerator(byte[] password, byte[] salt, int iterations) {
      this.password = password;
      this.salt = salt;
      this.iterations = iterations;
   }

   /**
    * Derives length bytes of key material.
    */
   public byte[] deriveKey(int length) throws QueryException {
      Pbkdf2KeyDeriver deriver = new Pbkdf2KeyDeriver();
      deriver.setAlgorithm("HMACSHA1");
      deriver.setPassword(this.password);
      deriver.setSalt(this.salt);
      deriver.setIterationCount(this.iterations);
      deriver.setKeyLength(length * 8);
      try {
         return deriver.deriveKey();
      } catch (ProcessingException e) {
         throw new QueryException(e.getMessage());
      }
   }
}
