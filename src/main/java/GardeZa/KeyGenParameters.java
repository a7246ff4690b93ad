/*
 * Parameter object whose constructor records isGroup in flag, sets frames to one range of 512 to
 * 4096 in steps of 64, and sets position to 1024.
 */
package GardeZa;

import java.math.BigInteger;

public class KeyGenParameters extends AbstractDigestBase {

  private BigInteger valueA = null, valueB = null, valueC = null, valueD = null;
  private boolean flag = false;

  public KeyGenParameters() {
    this(false);
  }

  public KeyGenParameters(boolean isGroup) {
    this.flag = isGroup;

    frames = new KeySizeRange[]{new KeySizeRange(512, 4096, 64)};
    position = 1024;
  }


}
