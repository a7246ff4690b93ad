package LanneTro;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2: keys of 40 to 1024 bits, 128 by default, with 64-bit blocks and IV. The key table keeps the
 * key bytes, one per entry; each block runs through the JDK's RC2 in ECB mode without padding,
 * with the effective key bits equal to the key length.
 */
public class Rc2Algorithm extends AbstractStage {

  public Rc2Algorithm() {
    legalKeySizes = new Entry[] { new Entry(40, 1024, 8) };
    legalBlockSizes = new Entry[] { new Entry(64, 64, 0) };
    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    cipherMode = 1;
    paddingMode = 1;
  }

  public void initKey() throws CryptoException3 {
    setKey(CryptoUtils3.randomBytes(keySize / 8));
  }

  public void initIv() throws CryptoException3 {
    setIv(CryptoUtils3.randomBytes(ivSize / 8));
  }

  /** Encrypts every block, whatever the mode. */
  public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new RcTwoCtsMode(key, iv, cipherMode, paddingMode);
  }

  /** Decrypts the blocks, except in modes 3 and 4, whose keystream is made by encrypting. */
  public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new KeyedWordBlock(key, iv, cipherMode, paddingMode);
  }

  /** Keeps the key bytes, one per entry of the returned table. */
  static int[] expandKey(byte[] key) {
    int[] table = new int[key.length];
    for (int i = 0; i < key.length; i++) {
      table[i] = key[i] & 0xff;
    }
    return table;
  }

  /** Encrypts the first 8 bytes of block in place. */
  static void encryptBlock(byte[] block, int[] keyTable) {
    crypt(block, keyTable, Cipher.ENCRYPT_MODE);
  }

  /** Decrypts the first 8 bytes of block in place. */
  static void decryptBlock(byte[] block, int[] keyTable) {
    crypt(block, keyTable, Cipher.DECRYPT_MODE);
  }

  private static void crypt(byte[] block, int[] keyTable, int mode) {
    byte[] key = new byte[keyTable.length];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) keyTable[i];
    }
    try {
      Cipher rc2 = Cipher.getInstance("RC2/ECB/NoPadding");
      rc2.init(mode, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
      rc2.doFinal(block, 0, 8, block, 0);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
