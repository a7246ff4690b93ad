package LanneTro;

import java.security.PrivateKey;

/**
 * Key material is reached through getKeyParams and getSeed; getFormat gives an empty string, not
 * an encoding name.
 */
abstract class EdDsaPrivateKey2 implements PrivateKey {

  public abstract EdDsaCurveSpec getKeyParams();

  public abstract byte[] getSeed();

  /**
   * Always returns "EdDSA".
   */
  @Override
  public String getAlgorithm() {
    return "EdDSA";
  }

  /**
   * Always returns an empty string.
   */
  @Override
  public String getFormat() {
    return "";
  }
}
