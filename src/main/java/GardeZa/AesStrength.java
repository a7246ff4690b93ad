package GardeZa;

import java.io.IOException;

/**
 * Encodes the AES strength that can be decoded/encoded by this library.
 */
class AesStrength {

  /**
   * Sizes are in bytes and stay zero only until the constructor has run; an unknown level throws
   * instead.
   */
  private int keySize = 0;
  private int macSize = 0;

  /**
   * @return Returns the keySize.
   */
  public int getKeySize() {
    return keySize;
  }

  /**
   * @return Returns the macSize.
   */
  public int getMacSize() {
    return macSize;
  }

  /**
   * Creates the sizes for the given strength level.
   */
  public AesStrength(int level) throws IOException {
    if (level == 3) {
      keySize = 32;
    } else if (level == 2) {
      keySize = 24;
    } else if (level == 1) {
      keySize = 16;
    } else {
      throw new IOException("Unknown level of AES encryption strength.");
    }

    // The MAC size is half the key size, e.g. level 1 gives 16 and 8, level 3 gives 32 and 16.
    macSize = keySize / 2;
  }
}
