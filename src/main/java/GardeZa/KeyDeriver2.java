/*
 * Derives key bytes from a salt string and a secret. When the algorithm name contains hmac in any
 * case it uses PBKDF2; otherwise it chains repeated hashes until enough bytes are produced.
 * deriveInto splits one derived run across two output arrays.
 */
package GardeZa;

public class KeyDeriver2 {

  private static byte[] EMPTY_BYTES = new byte[0];

  private String algorithm = "MD5";
  private String salt = "";
  private byte[] secret = new byte[0];

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }
  
  public void setSalt(String salt) {
    this.salt = salt;
  }

  public void setSecret(byte[] secret) {
    this.secret = secret;
  }

  public void deriveInto(int iterationCount, byte[] bytesFirst, byte[] bytesSecond) throws CryptoException {
    deriveInto(iterationCount, bytesFirst, bytesSecond, false);
  }
  
  /**
   * Both arrays are filled from a single run sized to their total, first array first: lengths 16
   * and 8 yield 24 bytes, with bytes 0 to 15 going to the first and 16 to 23 to the second. A null
   * array adds nothing.
   */
  public void deriveInto(int iterationCount, byte[] bytesFirst, byte[] bytesSecond, boolean secretFirst) throws CryptoException {
    int count = 0;
    if (bytesFirst != null)
      count += bytesFirst.length;
    if (bytesSecond != null)
      count += bytesSecond.length;
    
    byte[] keyBytes = deriveKey(iterationCount, algorithm, salt, secret, count, secretFirst);
    
    int offset = 0;
    if (bytesFirst != null) {
      System.arraycopy(keyBytes, offset, bytesFirst, 0, bytesFirst.length);
      offset += bytesFirst.length;
    }
    if (bytesSecond != null) {
      System.arraycopy(keyBytes, offset, bytesSecond, 0, bytesSecond.length);
      offset += bytesSecond.length;
    }
    
  }

  public static byte[] deriveKey(int iterationCount, String algorithm, String salt, byte[] secret, int dataLength, boolean secretFirst) throws CryptoException {
    // HMAC-based algorithms are handled by PBKDF2.
    if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
      // In this branch the salt string's bytes act as the PBKDF2 password and the secret bytes as
      // its salt; the key length is given in bits.
      Pbkdf2KeyGenerator pbkdf = new Pbkdf2KeyGenerator();
      pbkdf.setAlgorithm(algorithm);
      pbkdf.setKeyLength(dataLength * 8);
      pbkdf.setPassword(ByteUtil2.toBytes(salt));
      pbkdf.setIterationCount(iterationCount);
      pbkdf.setSalt(secret);
      return pbkdf.generateKey();
    }
    else {
      HashAlgorithm hash = BinaryCodec.getCipher(algorithm);

      byte[] saltBytes = KeyDeriver2.EMPTY_BYTES;
      if (salt != null && salt.length() > 0)
        saltBytes = ByteUtil2.toBytes(salt);
      
      if (secret == null)
        secret = KeyDeriver2.EMPTY_BYTES;
      
      byte[] results = new byte[dataLength];
      int bytesLoaded = 0;
      byte[] previousBytes = KeyDeriver2.EMPTY_BYTES;
      int hashBytesCount = 0;
      int blockCount = 0;
      
      // Each block hashes the previous block, the salt and the secret, re-hashes the result
      // iterationCount minus 1 more times, and copies bytes until results is full. With a 16-byte
      // digest and dataLength 24, block one supplies 16 bytes and block two, chained from it, the
      // last 8. A dataLength of 0 skips hashing.
      while (bytesLoaded < results.length) {
        hash.reset();
        
        // 1. Hash the previous block, the salt and the secret.
        if (!secretFirst)
          hash.updateTo(previousBytes, 0, previousBytes.length, previousBytes, 0);
        hash.updateTo(saltBytes, 0, saltBytes.length, saltBytes, 0);
        if (secretFirst)
          hash.updateTo(previousBytes, 0, previousBytes.length, previousBytes, 0);
        hash.digestRange(secret, 0, secret.length);
        previousBytes = BinaryCodec.getNonce(hash);
        // 2. Hash each digest as many times as desired.
        for (int block2HashCount = 1; block2HashCount < iterationCount; block2HashCount++) {
          hash.reset();
          previousBytes = hash.digest(previousBytes);
        }
        // 3. Initialize destination with data from current hash.
        while (bytesLoaded < results.length && hashBytesCount < previousBytes.length) {
          results[bytesLoaded++] = previousBytes[hashBytesCount++];
        }
        
        blockCount++;

        hashBytesCount = 0;
      }
      
      return results;
    }
    
     
  }
  

}
