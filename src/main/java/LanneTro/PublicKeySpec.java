package LanneTro;

import java.security.spec.KeySpec;

/**
 * Stores the given array and parameters as they are, copying neither.
 */
class PublicKeySpec implements KeySpec
{
  private EdCurveParameterSpec parameters;
  private byte[] encoded;

  /**
   * <p>Constructs the instance.</p>
   *
   * @param encoded    The encoded
   * @param parameters The parameters
   */
  public PublicKeySpec(byte[] encoded, EdCurveParameterSpec parameters)
  {
    this.parameters = parameters;
    this.encoded = encoded;
  }
}
