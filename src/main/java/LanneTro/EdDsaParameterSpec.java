/*
 * Holds an EdDSA curve identifier, accepting only 3 or 4 and rejecting anything else with
 * SshException code 280.
 */
package LanneTro;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

class EdDsaParameterSpec implements Serializable, AlgorithmParameterSpec
{
  private int curveId;

  public EdDsaParameterSpec(int curveId)
  {
    if (!(curveId == 3 || curveId == 4))
    {
      throw new SshException(280, "Invalid EdDSA curve.");
    }
    this.curveId = curveId;
  }

  public int getCurveId()
  {
    return this.curveId;
  }
}
