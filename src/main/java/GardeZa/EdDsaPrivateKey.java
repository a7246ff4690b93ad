package GardeZa;

import java.security.PrivateKey;

/**
 * The algorithm name is always "EdDSA", and the format is an empty string.
 */
abstract class EdDsaPrivateKey implements PrivateKey
{
  /// <summary>
  /// Gets the parameters that are associated with the key.
  /// </summary>
  public abstract EdDSAParameterSpec getParameters();

  /// <summary>
  /// Gets the raw seed bytes associated with the key.
  /// </summary>
  public abstract byte[] getSeedBytes();

  /// <summary>
  /// Gets the algorithm.
  /// </summary>
  /// <value>The algorithm name, which is EdDSA.</value>
  public String getAlgorithm() { return "EdDSA"; }

  /// <summary>
  /// Gets the key format.
  /// </summary>
  /// <value>The key format, an empty string.</value>
  public String getFormat() { return ""; }
}
