package LanneTro;

import java.security.spec.KeySpec;

class PublicKeySpec implements KeySpec
{
  private EdDsaParameters parameters;
  private byte[] encoded;

  /**
   * <p>Constructs the instance.</p>
   *
   * @param encoded    The encoded
   * @param parameters The parameters
   */
  public PublicKeySpec(byte[] encoded, EdDsaParameters parameters)
  {
    this.parameters = parameters;
    this.encoded = encoded;
  }
}
