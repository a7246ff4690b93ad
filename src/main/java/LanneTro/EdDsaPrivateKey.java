package LanneTro;

import java.security.PrivateKey;

/**
 * Abstract base class for EdDSA private keys.
 */
abstract class EdDsaPrivateKey implements PrivateKey
{

  /**
   * Returns the parameter set of this private key.
   *
   * @return parameter set
   */
  public abstract EdCurveParameterSpec getParameters();

  /**
   * Implementations supply the parameters and raw key bytes; an empty format string means no
   * standard encoding name is reported.
   */
  @Override
  public String getAlgorithm()
  {
    return "EdDSA";
  }

  @Override
  public String getFormat()
  {
    return "";
  }

  public abstract byte[] getKeyBytes();

}
