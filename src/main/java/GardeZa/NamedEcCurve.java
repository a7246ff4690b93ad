package GardeZa;

import java.math.BigInteger;
import java.security.spec.ECPoint;

class NamedEcCurve extends EcKeyBase
{
  public NamedEcCurve(String name, ECPoint w, BigInteger s, String algOid)
  {
    //Create keyspec
    m_keySpec = getCurveSpec(name);
    //Set keys
    m_w = w;
    m_s = s;

    importKey(algOid);
  }
}
