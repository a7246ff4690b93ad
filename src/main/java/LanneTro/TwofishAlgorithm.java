package LanneTro;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Twofish: keys of 128 to 256 bits, 256 by default, with 128-bit blocks and IV. The blocks run
 * through Bouncy Castle's Twofish engine: expandKey builds the encrypting and decrypting engines
 * of the key and keeps them for the S-box table the caller holds, which then stands for the key
 * schedule in encryptBlock and decryptBlock.
 */
public class TwofishAlgorithm extends AbstractStage {

  private static final Map<int[], org.bouncycastle.crypto.engines.TwofishEngine[]> engines =
      Collections.synchronizedMap(new WeakHashMap<int[], org.bouncycastle.crypto.engines.TwofishEngine[]>());

  public TwofishAlgorithm() {
    legalKeySizes = new Entry[] { new Entry(128, 256, 8) };
    legalBlockSizes = new Entry[] { new Entry(128, 128, 0) };
    blockSize = 128;
    ivSize = 128;
    keySize = 256;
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
    return new AesCtrCipher(key, iv, cipherMode, paddingMode);
  }

  /** Decrypts the blocks, except in modes 3 and 4, whose keystream is made by encrypting. */
  public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new AesCipher3(key, iv, cipherMode, paddingMode);
  }

  /** Keys shorter than 128, 192 or 256 bits are padded with zeros up to the next of these. */
  static void expandKey(byte[] key, int[] subkeys, int[] sBox) {
    byte[] padded = new byte[key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32];
    System.arraycopy(key, 0, padded, 0, key.length);
    org.bouncycastle.crypto.engines.TwofishEngine encryptor = new org.bouncycastle.crypto.engines.TwofishEngine();
    encryptor.init(true, new KeyParameter(padded));
    org.bouncycastle.crypto.engines.TwofishEngine decryptor = new org.bouncycastle.crypto.engines.TwofishEngine();
    decryptor.init(false, new KeyParameter(padded));
    engines.put(sBox, new org.bouncycastle.crypto.engines.TwofishEngine[] { encryptor, decryptor });
  }

  /** Encrypts the first 16 bytes of block in place. */
  static void encryptBlock(byte[] block, int[] subkeys, int[] sBox) {
    engines.get(sBox)[0].processBlock(block, 0, block, 0);
  }

  /** Decrypts the first 16 bytes of block in place. */
  static void decryptBlock(byte[] block, int[] subkeys, int[] sBox) {
    engines.get(sBox)[1].processBlock(block, 0, block, 0);
  }
}
