/*
 * Derives three keys from a password and salt with PasswordKeyGenerator at 1000 iterations and
 * keeps the inputs, so a repeat call with the same password, salt and key length reuses the
 * earlier keys. Until the first derive, the key getters return null.
 */
package LanneTro;

class KeyMaterial {
   byte[] keyA = null;
   byte[] keyB = null;
   byte[] keyC = null;
   int keyLength = 0;
   byte[] cachedSalt = new byte[0];
   byte[] cachedPassword = new byte[0];
   boolean cacheEnabled = false;

   public KeyMaterial() {
   }

   public void setCacheEnabled(boolean enabled) {
      this.cacheEnabled = enabled;
   }

   public byte[] getKeyA() {
      return this.keyA;
   }

   public byte[] getKeyB() {
      return this.keyB;
   }

   public byte[] getKeyC() {
      return this.keyC;
   }

   public byte[] getCachedSalt() {
      return this.cachedSalt;
   }

   // Keeps the previously derived keys when password, salt and key length are unchanged.
   public void derive(byte[] password, byte[] salt, AesStrength strength) throws QueryException {
      if (!ArrayUtils2.constantTimeEquals(password, this.cachedPassword) || !ArrayUtils2.constantTimeEquals(salt, this.cachedSalt) || this.keyLength != strength.getKeyBytes()) {
         PasswordKeyGenerator generator = new PasswordKeyGenerator(password, salt, 1000);
         int length = strength.getKeyBytes();
         // For 32 key bytes this asks for 66 bytes: keyA takes bytes 0-31, keyB takes 32-63 and
         // keyC takes the last two.
         byte[] material = generator.deriveKey(2 + 2 * length);
         this.keyA = new byte[length];
         this.keyB = new byte[length];
         this.keyC = new byte[2];
         System.arraycopy(material, 0, this.keyA, 0, length);
         System.arraycopy(material, length, this.keyB, 0, length);
         System.arraycopy(material, length * 2, this.keyC, 0, 2);
         // The caller's arrays are stored by reference, so changing them later changes what the
         // next cache comparison sees.
         this.cachedPassword = password;
         this.cachedSalt = salt;
         this.keyLength = strength.getKeyBytes();
      }

   }

   public void deriveWithSalt(byte[] password, AesStrength strength) throws Exception {
      Object unused = null;
      byte[] salt;
      // The cached salt is reused only when caching is on and its length equals getHalfKeyBytes();
      // otherwise a fresh random salt of that length is drawn.
      if (this.cacheEnabled && this.cachedSalt.length == strength.getHalfKeyBytes()) {
         salt = this.cachedSalt;
      } else {
         salt = CryptoUtils2.randomBytes(strength.getHalfKeyBytes());
      }

      this.derive(password, salt, strength);
   }
}
