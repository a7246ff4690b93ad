package LanneTro;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CAST5 (CAST-128): keys of 40 to 128 bits, 128 by default, with 64-bit blocks and IV. The blocks
 * run through Bouncy Castle's CAST5 engine.
 */
public class Cast5Cipher extends AbstractStage {

  public Cast5Cipher() {
    legalKeySizes = new Entry[] { new Entry(40, 128, 8) };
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
    return new BlockCipherStream3(key, iv, cipherMode, paddingMode);
  }

  /** Decrypts the blocks, except in modes 3 and 4, whose keystream is made by encrypting. */
  public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new Cast5Decryptor(key, iv, cipherMode, paddingMode);
  }

  /**
   * Fills km with the 16 masking subkeys and kr with the 16 rotation subkeys of key; returns the
   * number of rounds, 12 for keys of up to 80 bits and 16 for longer ones.
   */
  static int expandKey(byte[] key, int[] km, byte[] kr) {
    return Schedule.expand(key, km, kr);
  }

  /** Encrypts the first 8 bytes of block in place with the subkeys made by expandKey. */
  static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
    Schedule.encrypt(block, km, kr, rounds);
  }

  /** Decrypts the first 8 bytes of block in place with the subkeys made by expandKey. */
  static void decryptBlock(byte[] block, int[] km, byte[] kr, int rounds) {
    Schedule.decrypt(block, km, kr, rounds);
  }

  /** Bouncy Castle's CAST5 engine, with its subkeys read out and set from the tables. */
  private static class Schedule extends CAST5Engine {

    static int expand(byte[] key, int[] km, byte[] kr) {
      Schedule engine = new Schedule();
      engine.setKey(key);
      for (int i = 0; i < 16; i++) {
        km[i] = engine._Km[i + 1];
        kr[i] = (byte) engine._Kr[i + 1];
      }
      return key.length <= 10 ? 12 : 16;
    }

    static void encrypt(byte[] block, int[] km, byte[] kr, int rounds) {
      engineFor(km, kr, rounds).encryptBlock(block, 0, block, 0);
    }

    static void decrypt(byte[] block, int[] km, byte[] kr, int rounds) {
      engineFor(km, kr, rounds).decryptBlock(block, 0, block, 0);
    }

    private static Schedule engineFor(int[] km, byte[] kr, int rounds) {
      Schedule engine = new Schedule();
      // A key of 10 bytes or fewer sets 12 rounds, a longer one 16; its subkeys are then replaced.
      engine.setKey(new byte[rounds == 12 ? 10 : 16]);
      for (int i = 0; i < 16; i++) {
        engine._Km[i + 1] = km[i];
        engine._Kr[i + 1] = kr[i];
      }
      return engine;
    }
  }

  static class Cast5Decryptor extends BlockCipherMode3 {
    private final CAST5Engine engine = new CAST5Engine();

    Cast5Decryptor(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 8, 8, mode, padding);
      engine.init(this.mode == 4 || this.mode == 3, new KeyParameter(key));
      this.started = true;
      this.finished = true;
    }

    @Override
    protected void processBlock() throws Exception {
      engine.processBlock(workingBlock, 0, workingBlock, 0);
    }
  }
}
