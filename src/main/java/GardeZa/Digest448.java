/*
 * Configures CipherStream4 with setting 1 and a key size of 448.
 */
package GardeZa;

public class Digest448
  extends CipherStream4
{
  public Digest448(Object listener, Object includeTypes)
  {
    super(listener, includeTypes, 1);
    setKeySize(448);
  }
}
